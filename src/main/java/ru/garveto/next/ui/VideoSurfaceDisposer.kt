/*
 * Acts as a DisposableEffect result that detaches the renderer from its video track on dispose,
 * doing nothing when the renderer is null.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

class VideoSurfaceDisposer(
    private val renderer: TextureViewRenderer?,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        renderer?.let {
            // Any exception from removeRenderer is caught and discarded.
            runCatching { track.removeRenderer(it) }
        }
    }
}
