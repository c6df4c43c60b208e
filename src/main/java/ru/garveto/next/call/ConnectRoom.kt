/*
 * Connects a LiveKit room with an RTC session's URL and token, either through a plain suspend
 * function or through a class that holds the room and session and connects when invoked.
 */
package ru.garveto.next.call

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.data.Api

internal suspend fun connectRoom(room: Room, session: Api.RtcSession) {
    room.connect(session.url, session.token)
}

/** Connects the room with the session's URL and token. */
internal class ConnectRoom(
  private val room: Room,
  private val session: Api.RtcSession,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    room.connect(session.url, session.token)
  }
}
