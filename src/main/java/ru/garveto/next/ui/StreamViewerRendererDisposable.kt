/*
 * Detaches an optional texture renderer from a video track when the Compose disposable effect that
 * owns it leaves composition.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

internal class StreamViewerRendererDisposable(
    private val renderer: TextureViewRenderer?,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // A null renderer leaves nothing to detach, and any exception from removal is caught so
        // that dispose does not throw.
        renderer?.let { runCatching { track.removeRenderer(it) } }
    }
}
