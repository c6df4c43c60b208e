// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media: a track is a
// name and a kind, with no samples or frames behind it.
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink

abstract class Track(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }

    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }
}

abstract class AudioTrack(name: String) : Track(name, Kind.AUDIO)

class LocalAudioTrack(name: String) : AudioTrack(name)

class RemoteAudioTrack(name: String) : AudioTrack(name) {
    private var volume = 1.0

    fun setVolume(volume: Double) { this.volume = volume }
}

abstract class VideoTrack(name: String) : Track(name, Kind.VIDEO) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addRenderer(renderer: VideoSink) { synchronized(sinks) { sinks.add(renderer) } }

    fun removeRenderer(renderer: VideoSink) { synchronized(sinks) { sinks.remove(renderer) } }
}

enum class CameraPosition { FRONT, BACK }

class LocalVideoTrack(name: String) : VideoTrack(name) {
    private var position = CameraPosition.FRONT

    fun switchCamera(position: CameraPosition?) { if (position != null) this.position = position }
}

class RemoteVideoTrack(name: String) : VideoTrack(name)
