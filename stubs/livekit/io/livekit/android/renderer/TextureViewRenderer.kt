// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media, so nothing is drawn.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    fun setMirror(mirror: Boolean) {}

    fun release() {}
}
