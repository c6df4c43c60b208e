/*
 * Mutes or unmutes the local microphone by inverting the flag, and ignores failures.
 */
package ru.garveto.next.call

import io.livekit.android.room.Room

internal suspend fun setMicMuted(room: Room, muted: Boolean) {
    try {
        room.localParticipant.setMicrophoneEnabled(!muted)
    } catch (_: Throwable) {
    }
}
