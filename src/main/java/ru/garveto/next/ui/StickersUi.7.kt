package ru.garveto.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.media.StickerSetOut

/** Превью набора стикеров: грузит набор по id, показывает заголовок, сетку
 *  стикеров и кнопку «добавить/убрать набор». */
@Composable
fun StickerSetPreview(
    graph: AppGraph,
    setId: String?,
    onClose: () -> Unit,
    onPick: (StickerMeta) -> Unit,
) {
    // Returning before any remember means a null setId holds no state and shows nothing.
    if (setId == null) return
    val scope = rememberCoroutineScope()
    // Keyed on setId, so opening another set clears the old set and error. The saving flag is not
    // keyed and carries over.
    var set by remember(setId) { mutableStateOf<StickerSetOut?>(null) }
    var err by remember(setId) { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(setId) {
        try {
            set = graph.api.stickerSetOf(setId)
        } catch (e: Throwable) {
            // An ApiException shows its own message. Any other failure shows the generic "not
            // found" text in the header.
            err = ((e as? ApiException)?.message ?: "Набор не найден")
        }
    }

    // Оверлейный слой поверх экрана.
    OverlayHost.Show {
        // BackHandler выключен: «назад» не перехватывается.
        BackHandler(enabled = false) { onClose() }
        Box(Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.72f))
            // Тап по фону вне карточки закрывает превью.
            .pointerInput(Unit) { detectTapGestures { onClose() } }
            .systemBarsPadding()
            .padding(16.dp),
            contentAlignment = Alignment.Center) {
            // Copying the delegated state into a local lets Kotlin smart-cast it after the null
            // check, and the rest of this pass sees one consistent value.
            val st = set
            // Карточка не шире 420.dp и не выше 640.dp; сетка внутри скроллится.
            Column(Modifier.fillMaxWidth()
                .widthIn(max = 420.dp)
                .heightIn(max = 640.dp)
                    .clip(RoundedCornerShape(18.dp)).background(Palette.panel)
                    .border(1.dp, Palette.border, RoundedCornerShape(18.dp))
                    // поглотить тапы по карточке → превью не закроется
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The header shows the loaded title first, then the error, then a loading
                    // placeholder.
                    Text(st?.title ?: err ?: "Набор…",
                        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f))
                    // крестик закрытия
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                        .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                        .clickable { onClose() }
                        .semantics { contentDescription = "Закрыть" },
                        contentAlignment = Alignment.Center) {
                        Text("×", color = Palette.text, fontSize = 20.sp)
                    }
                }
                if (st != null) {
                    // weight(1f) gives the grid only the height left inside the 640.dp cap, so the
                    // button below stays on screen.
                    LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Keys must be unique sticker ids. They keep tiles stable when the set
                        // reloads after install or remove.
                        items(st.stickers, key = { it.id }) { sticker ->
                            StickerTile(sticker, modifier = Modifier.clickable { onPick(sticker); onClose() })
                        }
                    }
                    // Не свой набор — добавить себе, свой — убрать.
                    Box(Modifier.fillMaxWidth().heightIn(min = 42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .then(if (st.mine) Modifier.border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                              else Modifier.background(Palette.text))
                        .clickable(enabled = !saving) {
                            // The button stays disabled from the click until the request ends.
                            // runCatching means a failed install or remove leaves the old set
                            // shown, and saving is reset either way.
                            saving = true
                            scope.launch {
                                runCatching {
                                    if (st.mine) graph.api.removeStickerSet(st.id) else graph.api.addStickerSet(st.id)
                                    // Reloading the set is what flips st.mine, so the button label
                                    // and style change only after the server confirms.
                                    set = graph.api.stickerSetOf(st.id)
                                }
                                saving = false
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        Text(if (st.mine) "Убрать набор" else "Добавить набор · ${st.stickers.size}",
                            color = if (st.mine) Palette.text else Palette.bg,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
