/*
 * Shows the voice channel's sound pad inside an animated sheet. It loads the sound catalog through
 * reload, turns it into tabs, and lets the user play sounds, select and remove them, toggle a live
 * collection and set two volumes. reload writes into the same catalog and error states that the
 * panel reads, so each server-side change ends with a reload to refresh what is shown. Playing,
 * stopping and removing are handed to SoundPadItem, stopPanelAndMineSounds and
 * removeSelectedSounds, which get the panel's state holders, including the busy flag. The outgoing
 * volume is kept locally and sent to the server after a pause, while incoming volumes and muting
 * live in graph.soundAlerts per channel.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.SoundCatalog
import ru.garveto.next.data.SoundCollection
import ru.garveto.next.data.SoundItem

/** Перечитывает каталог звуков канала; ошибку кладёт в [error]. */
internal suspend fun reload(
    graph: AppGraph,
    conversationId: String,
    catalog: MutableState<SoundCatalog>,
    error: MutableState<String?>,
) {
    // Any exception from the request is caught. An ApiException supplies its own message, and
    // anything else (or a null message) gets the fixed fallback text. A success clears the earlier
    // error so the panel stops showing it.
    runCatching { graph.api.soundCatalog(conversationId) }
        .onSuccess { catalog.value = it; error.value = null }
        .onFailure { error.value = (it as? ApiException)?.message ?: "Не удалось загрузить звуки" }
}

/** Вкладка пэда: список, `source_kind` запуска, своя подборка (для удаления и «живой»). */
private class PadTab(val title: String, val items: List<SoundItem>, val kind: String, val collection: SoundCollection?, val removable: Boolean)

/** Панель звуков голосового канала (открывается кнопкой ic_voice_soundpad). */
@Composable
internal fun SoundPadPanel(graph: AppGraph, conversationId: String, visible: Boolean, onDismiss: () -> Unit) {
    AnimatedSheet(visible, onDismiss) {
        val context = LocalContext.current
        // Тосты и запись состояния — на главном потоке, после ответа сервера тоже.
        val scope = rememberCoroutineScope { Dispatchers.Main }
        // catalog and error are the same holders that reload and removeSelectedSounds write into;
        // the composition only reads them.
        val catalog = remember { mutableStateOf(SoundCatalog()) }
        val error = remember { mutableStateOf<String?>(null) }
        // An index into the tabs list, which is rebuilt on every recomposition; it is clamped
        // where it is used because a reload can shrink the list.
        val tab = remember { mutableStateOf(0) }
        // mine and minePanel stay State objects instead of delegated values because they are
        // handed on to SoundPadItem and stopPanelAndMineSounds.
        val mine = graph.soundAlerts.mine.collectAsStateWithLifecycle()
        val minePanel = graph.soundAlerts.minePanel.collectAsStateWithLifecycle()
        val muted by graph.soundAlerts.muted.collectAsStateWithLifecycle()
        val incoming by graph.soundAlerts.incoming.collectAsStateWithLifecycle()
        // One map shared by every SoundPadItem in the grid, keyed by String.
        val pending = remember { mutableStateMapOf<String, Boolean>() }
        val selecting = remember { mutableStateOf(false) }
        // Keys marked for removal. On a collection tab the key is the item's libraryKey when
        // present; everywhere else it is the item key (see the grid below).
        val selected = remember { mutableStateOf(emptySet<String>()) }
        val busy = remember { mutableStateOf(false) }
        // The slider starts from the value stored locally for this channel. outgoingTouched stays
        // false until the user moves it, so opening the panel never sends the stored value back to
        // the server.
        var outgoing by remember { mutableFloatStateOf(OutgoingVolume.get(context, conversationId)) }
        var outgoingTouched by remember { mutableStateOf(false) }
        // Keyed on conversationId, so a channel change reloads the catalog. Until the first
        // response arrives the panel shows the empty SoundCatalog().
        LaunchedEffect(conversationId) { reload(graph, conversationId, catalog, error) }
        // Громкость своих звуков уходит на сервер после паузы в движении ползунка.
        LaunchedEffect(outgoing) {
            if (!outgoingTouched) return@LaunchedEffect
            // Each slider move changes outgoing and restarts this effect, which cancels the
            // running delay. Only a value held for 300 ms reaches soundVolume, and a failure there
            // is ignored. For example, moves to 0.4, 0.5 and 0.6 within 100 ms of each other send
            // only 0.6.
            delay(300)
            runCatching { graph.api.soundVolume(conversationId, outgoing.toDouble()) }
        }

        val c = catalog.value
        // Tab order is: the panel items, the whole library, one tab per collection filtered from
        // the library by collectionIds, then one tab per shared set. Only the panel and collection
        // tabs are removable, and only shared tabs launch with kind "shared".
        val tabs = buildList {
            add(PadTab("Панель", c.items, "library", null, true))
            add(PadTab("Библиотека", c.library, "library", null, false))
            c.collections.forEach { col -> add(PadTab(col.name, c.library.filter { col.id in it.collectionIds }, "library", col, true)) }
            c.shared.forEach { add(PadTab(it.title, it.items, "shared", null, false)) }
        }
        // The two fixed tabs are always present, so lastIndex is at least 1. If tab points past
        // the end after a reload, for example 4 when there are three tabs, index 2 is used
        // instead.
        val current = tabs[tab.value.coerceIn(0, tabs.lastIndex)]
        val shown = current.items

        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Звуки", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            error.value?.let { Text(it, color = VoiceTokens.hangup, fontSize = 12.sp) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                tabs.forEachIndexed { i, t ->
                    val on = i == tab.value
                    Text(
                        t.title,
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (on) SoundPadTokens.select else SoundPadTokens.button)
                            .border(1.dp, if (on) SoundPadTokens.selectEdge else SoundPadTokens.buttonEdge, RoundedCornerShape(10.dp))
                            .semantics { this.selected = on }
                            .clickable { tab.value = i; selecting.value = false; selected.value = emptySet() }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Palette.text,
                        fontSize = 13.sp,
                    )
                }
            }
            // The grid is capped at 240 dp because a lazy grid cannot take unbounded height inside
            // the vertically scrolling Column.
            LazyVerticalGrid(
                GridCells.Fixed(3),
                Modifier.fillMaxWidth().heightIn(max = 240.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(shown.size) { index ->
                    if (selecting.value) {
                        val item = shown[index]
                        // On collection tabs the removal key prefers libraryKey and falls back to
                        // key when that is null; other tabs use key directly.
                        val key = if (current.collection != null) item.libraryKey ?: item.key else item.key
                        val on = key in selected.value
                        // A tap toggles membership by assigning a new set, so Compose sees a
                        // changed value and redraws the tile.
                        SoundTile(item.label, on) { selected.value = if (on) selected.value - key else selected.value + key }
                    } else {
                        // Outside selection mode, each tile hands playback to SoundPadItem with
                        // the tab's source kind, the tab index holder and the shared pending map.
                        SoundPadItem(shown, index, current.kind, scope, graph, conversationId, context, tab, mine, pending)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stop button appears only while soundAlerts reports panel sounds or the
                // user's own sounds for this user.
                if (mine.value.isNotEmpty() || minePanel.value.isNotEmpty()) {
                    MemberMenuButton("Остановить всё", Modifier.weight(1f), enabled = !busy.value) {
                        // busy is set before launching, so the button is disabled on the next
                        // frame. stopPanelAndMineSounds receives the same holder.
                        busy.value = true
                        scope.launch { stopPanelAndMineSounds(graph, conversationId, minePanel, mine, busy) }
                    }
                }
                if (current.removable) {
                    if (selecting.value) {
                        MemberMenuButton("Убрать (${selected.value.size})", Modifier.weight(1f), enabled = selected.value.isNotEmpty() && !busy.value) {
                            busy.value = true
                            // The selection is copied to a list at tap time, so later toggles do
                            // not change what is sent.
                            val keys = selected.value.toList()
                            scope.launch {
                                // Gets null for the panel tab and the tab's collection on
                                // collection tabs, together with every holder it may update.
                                removeSelectedSounds(current.collection, graph, conversationId, keys, context, selected, selecting, catalog, error, busy)
                            }
                        }
                        MemberMenuButton("Отмена", Modifier.weight(1f)) { selecting.value = false; selected.value = emptySet() }
                    } else {
                        MemberMenuButton("Выбрать", Modifier.weight(1f)) { selecting.value = true }
                    }
                }
            }
            // Only collection tabs offer the live toggle. Pressing it clears the live collection
            // when this one is live and sets it otherwise, shows a toast on failure, and reloads
            // in both cases to pick up the server's value.
            current.collection?.let { col ->
                val live = c.liveCollectionId == col.id
                MemberMenuButton(if (live) "Живая подборка: выключить" else "Живая подборка: включить", Modifier.fillMaxWidth()) {
                    scope.launch {
                        runCatching { graph.api.setLiveCollection(conversationId, if (live) null else col.id) }
                            .onFailure { toast(context, (it as? ApiException)?.message ?: "Не удалось") }
                        reload(graph, conversationId, catalog, error)
                    }
                }
            }
            // Each move updates the shown value, stores it locally at once, and marks it touched
            // so the debounced effect above sends it.
            MemberSlider("Громкость моих звуков", outgoing, "${(outgoing * 100).roundToInt()}%") {
                outgoing = it
                outgoingTouched = true
                OutgoingVolume.set(context, conversationId, it)
            }
            // A value from the incoming flow map takes precedence; without one, incomingVolume
            // supplies it.
            val inVolume = incoming[conversationId] ?: graph.soundAlerts.incomingVolume(conversationId)
            MemberSlider("Громкость чужих звуков", inVolume, "${(inVolume * 100).roundToInt()}%") {
                graph.soundAlerts.setIncomingVolume(conversationId, it)
            }
            // Whether this conversation id is in the muted set decides both the button label and
            // what the user expects toggleMuted to do.
            val isMuted = conversationId in muted
            MemberMenuButton(if (isMuted) "Включить чужие звуки" else "Заглушить чужие звуки", Modifier.fillMaxWidth()) {
                graph.soundAlerts.toggleMuted(conversationId)
            }
        }
    }
}

/** Кнопка звука; играющая подсвечена. */
@Composable
internal fun SoundTile(label: String, playing: Boolean, onClick: () -> Unit) {
    // One shape is used for the clip, the background and the border, so the border follows the
    // rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (playing) SoundPadTokens.select else SoundPadTokens.button)
            .border(1.dp, if (playing) SoundPadTokens.selectEdge else SoundPadTokens.buttonEdge, shape)
            .semantics { selected = playing }
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels wrap to at most two lines, which keeps the grid rows of similar height.
        Text(label, color = Palette.text, fontSize = 13.sp, maxLines = 2, textAlign = TextAlign.Center)
    }
}
