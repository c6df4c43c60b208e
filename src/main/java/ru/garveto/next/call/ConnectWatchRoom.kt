/*
 * Starts watching the given room for this call through CallManager's watchRoom.
 */
package ru.garveto.next.call

import io.livekit.android.room.Room

internal suspend fun CallManager.connectWatchRoom(room: Room, ui: CallManager.CallUi) {
    watchRoom(room, ui)
}
