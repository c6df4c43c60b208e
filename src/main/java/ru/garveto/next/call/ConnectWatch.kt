package ru.garveto.next.call

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope

/** Runs [VoiceManager.watch] on the given room. */
internal class ConnectWatch(private val manager: VoiceManager, private val room: Room) {
  /**
   * Suspends for as long as manager.watch runs; scope is not used.
   */
  suspend operator fun invoke(scope: CoroutineScope) { manager.watch(room) }
}
