package ru.garveto.next.call

import io.livekit.android.room.Room
import ru.garveto.next.data.Api

private suspend fun connectRoom(room: Room, session: Api.RtcSession) {
    // Failures from connect reach the caller; nothing here catches them.
    room.connect(session.url, session.token)
}
