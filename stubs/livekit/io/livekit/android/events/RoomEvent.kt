// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// Rooms come from the stub server's room service (WebSocket, JSON frames); no media.
package io.livekit.android.events

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.SharedFlow

class EventListenable<T> internal constructor(val events: SharedFlow<T>)

sealed class RoomEvent {
    class ParticipantConnected(val participant: RemoteParticipant) : RoomEvent()
    class ParticipantDisconnected(val participant: RemoteParticipant) : RoomEvent()
    class TrackPublished(val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnpublished(val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackSubscribed(val track: Track, val publication: RemoteTrackPublication, val participant: RemoteParticipant) : RoomEvent()
    class TrackUnsubscribed(val track: Track) : RoomEvent()
    class TrackMuted : RoomEvent()
    class TrackUnmuted : RoomEvent()
    /** Never raised: without media nobody speaks. */
    class ActiveSpeakersChanged : RoomEvent()
    /** Never raised by the stand-in. */
    class LocalTrackSubscribed : RoomEvent()
    class Disconnected(val error: Exception?) : RoomEvent()
}
