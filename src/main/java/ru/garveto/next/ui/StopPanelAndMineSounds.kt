/*
 * Sends a stop request for each panel id in minePanel and each playback in mine, then clears busy.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.garveto.next.AppGraph

internal suspend fun stopPanelAndMineSounds(
    graph: AppGraph,
    conversationId: String,
    minePanel: State<Set<String>>,
    mine: State<Map<String, String>>,
    busy: MutableState<Boolean>,
) {
    // Each failure is swallowed, so one failed stop does not prevent the rest.
    minePanel.value.forEach { id -> runCatching { graph.api.stopPanelSound(conversationId, id) } }
    mine.value.forEach { (composite, playbackId) ->
        val (kind, sourceKey) = composite.split(":", limit = 2)
        runCatching { graph.api.stopSound(conversationId, kind, sourceKey, playbackId) }
    }
    busy.value = false
}
