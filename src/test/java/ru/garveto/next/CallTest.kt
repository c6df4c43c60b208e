/*
 * Drives calls and voice rooms end to end under Robolectric against the stub server, with a second
 * account, bob, acting on the other side. Each test signs in to get the app graph, has bob act
 * through his own API client and a LiveKit room, and polls the graph's call or voice state until
 * the expected phase shows. After each end, a freshly built service is started to check that a
 * start arriving after the end still posts a foreground notification and then stops itself.
 */
package ru.garveto.next

import android.app.NotificationManager
import io.livekit.android.LiveKit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import ru.garveto.next.call.CallManager.Phase
import ru.garveto.next.call.CallService
import ru.garveto.next.call.VoiceManager
import ru.garveto.next.call.VoiceService

@RunWith(RobolectricTestRunner::class)
class CallTest {
    companion object {
        /**
         * Started once for the class. A second start while the process is alive only returns the
         * origin.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    @Test fun incomingCallRingsConnectsAndHangsUp() {
        val graph = signIn()
        val bob = OtherUser("bob")
        // Bob opens the direct chat. Resync then brings it into alice's list, and the socket must
        // be up before the offer is sent, so that the offer reaches alice as a live event.
        val conv = runBlocking { bob.api.openDirect("alice").id }
        runBlocking { graph.chats.resync() }
        waitUntil { graph.socket.connected.value }

        graph.chats.foreground = false // the app is in the background
        val callId = "0123456789abcdef01234567"
        runBlocking {
            // Bob offers an audio call over livekit to alice's own user id under a fixed call id.
            // The second call below reverses this id to get a distinct call on the same
            // conversation.
            bob.api.callSignal("call_offer", conv, graph.session.user.value!!.id, callId, "livekit", "audio",
                JsonObject(mapOf("transport" to JsonPrimitive("livekit"))), null)
        }
        waitUntil { graph.calls.call.value?.phase == Phase.INCOMING }
        // In the background the ring comes with the incoming-call notification.
        waitUntil {
            // Robolectric's shadow NotificationManager records posted notifications, so the wait
            // looks for one on the incoming-call channel.
            shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.channelId == CallService.CHANNEL_INCOMING }
        }

        // Accepting only reaches CONNECTING. The phase turns ACTIVE once bob joins the same
        // conversation's room with a session from the server.
        graph.calls.accept()
        waitUntil { graph.calls.call.value?.phase == Phase.CONNECTING }
        val bobRoom = LiveKit.create(app())
        runBlocking { bob.api.rtcSession(conv, "audio").let { bobRoom.connect(it.url, it.token) } }
        waitUntil { graph.calls.call.value?.phase == Phase.ACTIVE }

        // The hangup is checked from three sides: alice leaves ACTIVE, bob's room loses alice, and
        // bob's pending events include a call_hangup.
        graph.calls.hangup()
        waitUntil { graph.calls.call.value?.phase != Phase.ACTIVE }
        waitUntil { bobRoom.remoteParticipants.isEmpty() }
        waitUntil { runBlocking { bob.api.pendingEvents() }.any { it.eventType == "call_hangup" } }
        // A service start that the end overtook still goes to the foreground before it stops.
        val late = Robolectric.buildService(CallService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(late).lastForegroundNotification)
        assertTrue(shadowOf(late).isStoppedBySelf)

        // Answered and hung up at once, with bob already in the room: the ended call joins no room and goes.
        waitUntil { graph.calls.call.value == null }
        runBlocking {
            bob.api.callSignal("call_offer", conv, graph.session.user.value!!.id, callId.reversed(), "livekit", "audio",
                JsonObject(mapOf("transport" to JsonPrimitive("livekit"))), null)
        }
        waitUntil { graph.calls.call.value?.phase == Phase.INCOMING }
        graph.calls.accept()
        graph.calls.hangup()
        // Gives any join that the accept set off time to reach bob's room, so the
        // empty-participants check below can catch it.
        Thread.sleep(3000)
        waitUntil { graph.calls.call.value == null }
        assertTrue(bobRoom.remoteParticipants.isEmpty())
        // Bob's room stays connected across both calls and is closed only here.
        bobRoom.disconnect()
    }

    @Test fun voiceRoomListsWhoIsIn() {
        val graph = signIn()
        runBlocking { graph.chats.resync() }
        val voice = graph.chats.rows.value.first { it.conversation.title == "Голосовой" }.conversation.id
        // The mode is set before joining. The log wait below shows that the filter came up for
        // this join.
        graph.voice.setNoiseMode(VoiceManager.NoiseMode.DEEPFILTER)
        graph.voice.join(voice, "Голосовой")
        waitUntil { graph.voice.state.value?.phase == VoiceManager.Phase.CONNECTED }
        // The microphone's capture runs through the noise filter (native stand-in, placeholder model).
        waitUntil { ShadowLog.getLogsForTag("NextNoise").any { it.msg.startsWith("DeepFilterNet ready") } }
        // At first only alice's seeded id is in the room.
        assertTrue(graph.voice.state.value!!.members.map { it.userId } == listOf("u-alice"))

        val bob = OtherUser("bob")
        val bobRoom = LiveKit.create(app())
        runBlocking { bob.api.rtcSession(voice, "audio").let { bobRoom.connect(it.url, it.token) } }
        // The order is part of the check: alice first, then bob.
        waitUntil { graph.voice.state.value!!.members.map { it.userId } == listOf("u-alice", "u-bob") }
        bobRoom.disconnect()
        // Once bob's room disconnects, the list falls back to one member.
        waitUntil { graph.voice.state.value!!.members.size == 1 }
        graph.voice.leave()
        // A service start that the leave overtook still goes to the foreground before it stops.
        val late = Robolectric.buildService(VoiceService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(late).lastForegroundNotification)
        assertTrue(shadowOf(late).isStoppedBySelf)
    }
}
