// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant

open class TrackPublication(val sid: String, val source: Track.Source, val kind: Track.Kind, track: Track?, muted: Boolean) {
    @Volatile var track: Track? = track
        internal set

    @Volatile var muted: Boolean = muted
        internal set
}

class LocalTrackPublication(sid: String, source: Track.Source, track: Track) :
    TrackPublication(sid, source, track.kind, track, false)

/** A remote publication; its track exists while subscribed (rooms subscribe to everything at first). */
class RemoteTrackPublication internal constructor(
    sid: String, source: Track.Source, kind: Track.Kind, muted: Boolean,
    private val participant: RemoteParticipant,
) : TrackPublication(sid, source, kind, null, muted) {

    fun setSubscribed(subscribed: Boolean) {
        val room = participant.room
        synchronized(this) {
            val current = track
            if (subscribed && current == null) {
                val made = if (kind == Track.Kind.AUDIO) RemoteAudioTrack(sid) else RemoteVideoTrack(sid)
                track = made
                made
            } else if (!subscribed && current != null) {
                track = null
                current
            } else null
        }?.let { t ->
            room.emit(
                if (subscribed) RoomEvent.TrackSubscribed(t, this, participant)
                else RoomEvent.TrackUnsubscribed(t)
            )
        }
    }
}
