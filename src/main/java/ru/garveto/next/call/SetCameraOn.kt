package ru.garveto.next.call

import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack

internal suspend fun CallManager.setCameraOn(room: Room, on: Boolean) {
    try {
        room.localParticipant.setCameraEnabled(on)
    } catch (_: Throwable) {
        // The camera stays as it was, and so does the state.
        return
    }
    // The track is read after enabling.
    val vt = if (on) room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack else null
    update { copy(cameraOn = on, localVideo = vt) }
    // Hold proximity only when no video shows, local or remote.
    holdProximity(!on && _call.value?.remoteVideo == null)
}
