/*
 * Frees the captured ExoPlayer by releasing it when the disposable effect is disposed.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class MediaViewerDisposable(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    final override fun dispose() {
        player.release()
    }
}
