/*
 * Renders one grid tile and turns a tap into a play or stop request launched in the given scope.
 * The tile key is built from kind and the lowercased source key. That key both looks up the
 * caller's playback in mine and guards against repeat taps in pending.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.SoundItem

/** Одна плитка сетки. Звук не трогаем, пока предыдущий отправляется/глушится. */
@Composable
internal fun LazyGridItemScope.SoundPadItem(
    shown: List<SoundItem>,
    index: Int,
    kind: String,
    scope: CoroutineScope,
    graph: AppGraph,
    conversationId: String,
    context: Context,
    tab: MutableState<Int>,
    mine: State<Map<String, String>>,
    pending: SnapshotStateMap<String, Boolean>,
) {
    val item = shown[index]
    // On tab 0 the library key is used when present, falling back to the item key; other tabs
    // always use the item key.
    val sendKey = if (tab.value == 0) item.libraryKey ?: item.key else item.key
    val sourceKey = sendKey.lowercase()
    // For example, kind "k" with send key "Drum" gives "k:drum".
    val mineKey = "$kind:$sourceKey"
    // A non-null entry marks the tile as playing; the same id is handed on so the tap stops it.
    val playbackId = mine.value[mineKey]
    SoundTile(item.label, playbackId != null, {
        // The flag is set before launching and cleared by playOrStopSound, so taps made during the
        // request are ignored.
        if (pending[mineKey] != true) {
            pending[mineKey] = true
            scope.launch { playOrStopSound(pending, mineKey, playbackId, graph, conversationId, kind, sourceKey, context) }
        }
    })
}
