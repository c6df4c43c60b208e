/*
 * When invoked, sets the local participant's microphone to the fixed on value given at
 * construction rather than flipping its current state.
 */
package ru.garveto.next.call

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

/** Toggles local mic publishing, ignoring failures. */
internal class ToggleMic(private val room: Room, private val on: Boolean) {
  suspend operator fun invoke(scope: CoroutineScope) {
    runCatching { room.localParticipant.setMicrophoneEnabled(on) }
  }
}
