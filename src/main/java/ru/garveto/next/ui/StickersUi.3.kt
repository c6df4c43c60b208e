package ru.garveto.next.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.media.StickerSetOut

@Composable
private fun ColumnScope.PanelBody(graph: AppGraph, onClose: () -> Unit, onPick: (StickerMeta) -> Unit) {
    val context = LocalContext.current
    val loop = rememberCoroutineScope()
    // Null means the sets have not loaded yet, and every reader falls back to an empty list.
    val sets = remember { mutableStateOf<List<StickerSetOut>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Recent stickers are read once and kept for the panel's lifetime.
    val recent = remember { RecentStickers.load(context) }
    val query = remember { mutableStateOf("") }
    val addOpen = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf("") }
    val gridState = rememberLazyGridState()

    // The Unit key loads the sets once when the panel enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload(this@PanelBody, graph, sets, error) }

    // поле поиска и кнопка закрытия панели
    Row(
        Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PanelField(query.value, { query.value = it }, "Поиск", Modifier.weight(1f))
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                .clickable(onClick = onClose)
                .semantics { contentDescription = "Закрыть стикеры" },
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Palette.text, fontSize = 20.sp) }
    }

    // The query is trimmed and lowercased once, and an empty needle turns off all filtering below.
    val needle = query.value.trim().lowercase()
    val recentShown = recent.filter { fits(needle, it) }
    val visible = (sets.value ?: emptyList()).mapNotNull { s ->
        val list = if (needle.isNotEmpty() && !s.title.lowercase().contains(needle)) {
            s.stickers.filter { fits(needle, it) }
        } else s.stickers
        // While searching, ready sets with no matches are dropped, but sets that are not ready
        // stay even when empty.
        if (needle.isNotEmpty() && list.isEmpty() && s.status == "ready") null else s to list
    }

    // позиция заголовка каждого раздела в общей сетке — к ней прыгает таб-бар
    val offsets = remember(recentShown, visible) {
        // Each value is a flat grid index, so the counts must follow the order of items that
        // stickerGridContent emits: a header first, then the stickers.
        val m = HashMap<String, Int>()
        var pos = 0
        // The recent section takes a header cell plus one cell per shown sticker.
        if (recentShown.isNotEmpty()) { m["recent"] = pos; pos += 1 + recentShown.size }
        for ((s, list) in visible) {
            m[s.id] = pos
            // A set that is not ready gets one more cell before its header. With 3 recent
            // stickers, "recent" is 0 and the first set starts at 4. A ready set of 5 moves the
            // next one to 10, and an empty set that is not ready adds 2.
            pos += (if (s.status != "ready") 1 else 0) + 1 + list.size
        }
        m
    }

    LazyVerticalGrid(
        GridCells.Fixed(4), Modifier.weight(1f).fillMaxWidth(), state = gridState,
        contentPadding = PaddingValues(8.dp, 0.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = stickerGridContent(
            recentShown, visible, recent, context, onPick,
            loop, graph, this@PanelBody, sets, error,
        ),
    )

    if (addOpen.value) {
        Row(
            Modifier.fillMaxWidth()
                .drawBehind { drawLine(Palette.border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx()) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PanelField(
                link.value,
                { link.value = it }, "Ссылка t.me/addstickers/…", Modifier.weight(1f),
            )
            Box(
                Modifier.height(38.dp).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                    .clickable(onClick = addStickerSetClick(
                        loop, link, graph, addOpen, this@PanelBody, sets, error,
                    ))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Добавить", color = Palette.text, fontSize = 13.sp) }
        }
    }

    // таб-бар: «Недавние», иконка каждого набора — первый стикер (или первые две
    // буквы названия, если стикеров нет), в конце — кнопка добавления набора по
    // ссылке. Нажатие прокручивает сетку выше к заголовку раздела.
    Row(
        Modifier.fillMaxWidth()
            .drawBehind { drawLine(Palette.border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx()) }
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (recentShown.isNotEmpty()) {
            BarButton("Недавние", { jump(offsets, loop, gridState, "recent") }) {
                Icon(Icons.Filled.Schedule, contentDescription = null, tint = Palette.text, modifier = Modifier.size(20.dp))
            }
        }
        // Tabs come from every loaded set, not from the search-filtered list in the grid.
        for (s in sets.value ?: emptyList()) {
            val thumb = s.stickers.firstOrNull()
            BarButton(s.title, { jump(offsets, loop, gridState, s.id) }) {
                if (thumb != null) StickerView(thumb, 30.dp, false, true)
                else Text(s.title.take(2), color = Palette.text, fontSize = 13.sp)
            }
        }
        // The same button opens and closes the link row above.
        BarButton("Добавить набор по ссылке", { addOpen.value = !addOpen.value }) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = Palette.text, modifier = Modifier.size(20.dp))
        }
    }
}
