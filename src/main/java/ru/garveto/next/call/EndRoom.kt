/*
 * Disconnects and then releases a room if one is given, and ignores any Throwable.
 */
package ru.garveto.next.call

import io.livekit.android.room.Room

internal suspend fun endRoom(room: Room?) {
    try {
        room?.disconnect()
        room?.release()
    } catch (_: Throwable) {
    }
}
