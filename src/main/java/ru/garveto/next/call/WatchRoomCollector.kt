/*
 * Consumes a room's event flow and turns each event into calls on the shared CallManager. Events
 * about the peer are matched by comparing the participant identity with peerIdentity. Before
 * ending a call, it reads the current state for ui.callId so that only the listed phases are
 * ended.
 */
package ru.garveto.next.call

import android.util.Log
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector

/**
 * Следит за событиями комнаты: отмечает вход собеседника (ACTIVE),
 * обновляет удалённое видео и завершает звонок, когда собеседник вышел
 * или связь потеряна.
 */
internal class WatchRoomCollector(
    private val peerIdentity: String,
    private val manager: CallManager,
    private val ui: CallManager.CallUi,
) : FlowCollector<RoomEvent> {

    override suspend fun emit(value: RoomEvent) {
        when (value) {
            is RoomEvent.ParticipantConnected -> {
                if (value.participant.identity?.value == peerIdentity) {
                    manager.markActive()
                }
            }

            is RoomEvent.ParticipantDisconnected -> {
                if (value.participant.identity?.value == peerIdentity) {
                    val s = manager.current(ui.callId)
                    // Only an ACTIVE call ends here, so a peer who leaves while the call is
                    // dialing or connecting does not end it.
                    if (s?.phase == CallManager.Phase.ACTIVE) {
                        manager.end("Собеседник завершил звонок")
                    }
                }
            }

            // Подписка на трек собеседника тоже отмечает звонок активным.
            is RoomEvent.TrackSubscribed -> {
                Log.i("NextCall", "subscribed ${value.track.kind} from ${value.participant.identity?.value}")
                if (value.participant.identity?.value == peerIdentity) manager.markActive()
                // Any subscribed video track becomes the remote video, even one from a participant
                // who is not the peer, while audio tracks are skipped.
                val vt = value.track as? VideoTrack
                if (vt != null) manager.update { copy(remoteVideo = vt) }
            }

            is RoomEvent.TrackUnsubscribed -> {
                // Any video unsubscription clears the remote video, whichever track was shown.
                if (value.track is VideoTrack) manager.update { copy(remoteVideo = null) }
            }

            is RoomEvent.Disconnected -> {
                val s = manager.current(ui.callId)
                // A null state is not in the set, so a disconnect with no matching call, or one
                // that is dialing, leaves it alone.
                if (s?.phase in setOf(CallManager.Phase.ACTIVE, CallManager.Phase.CONNECTING)) {
                    manager.end("Связь потеряна")
                }
            }

            else -> {}
        }
    }
}
