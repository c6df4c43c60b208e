/*
 * Removes a video sink from its video track when the owning Compose disposable effect is disposed.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.VideoSink

internal class StreamViewerSinkDisposable(
    private val scope: DisposableEffectScope,
    private val track: VideoTrack,
    private val sink: VideoSink,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from removal is caught and dropped, so it does not escape dispose.
        runCatching { track.removeRenderer(sink) }
    }
}
