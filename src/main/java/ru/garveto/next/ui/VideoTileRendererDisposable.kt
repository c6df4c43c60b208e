/*
 * Detaches an optional texture renderer from a tile's video track when the Compose disposable
 * effect that owns it leaves composition.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

internal class VideoTileRendererDisposable(
    private val renderer: TextureViewRenderer?,
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
) : DisposableEffectResult {
    override fun dispose() {
        // With a null renderer this does nothing, and a failing removal is swallowed.
        renderer?.let { runCatching { track.removeRenderer(it) } }
    }
}
