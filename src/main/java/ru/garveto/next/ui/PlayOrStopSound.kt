/*
 * Sends either a stop request (when a playback id is known) or a play request for one tile's sound
 * through the graph's api. Any failure is shown as a short toast.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.snapshots.SnapshotStateMap
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

/**
 * Запускает звук на плитке `kind:sourceKey` или глушит уже играющий; ошибку показываем тостом.
 */
internal suspend fun playOrStopSound(
    pending: SnapshotStateMap<String, Boolean>,
    mineKey: String,
    playbackId: String?,
    graph: AppGraph,
    conversationId: String,
    kind: String,
    sourceKey: String,
    context: Context,
) {
    runCatching {
        if (playbackId != null) {
            graph.api.stopSound(conversationId, kind, sourceKey, playbackId)
        } else {
            graph.api.playSound(conversationId, kind, sourceKey)
        }
    }.onFailure { err ->
        val msg = (err as? ApiException)?.message ?: "Звук не отправился"
        // Only an ApiException's message is shown; any other error gets the fixed fallback text.
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
    // The pending flag is cleared after success or failure alike, so the tile accepts taps again;
    // skipping this would lock the tile.
    pending.remove(mineKey)
}
