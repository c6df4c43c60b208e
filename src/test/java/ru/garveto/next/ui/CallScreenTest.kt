/*
 * Drives an incoming call end to end as the signed-in user, with bob acting through his own Api
 * and a LiveKit room that the test creates. A ring is a call_offer signal sent through bob's Api
 * into the direct conversation he opens with alice. The first ring is an audio call that is
 * rejected, and the server has to report the call_reject back to bob. The second is a video call
 * that is accepted after the camera permission round trip. Bob's room then joins, so the screen
 * reaches the on-air state before mute, camera flip, speaker route and hang-up are checked.
 */
package ru.garveto.next.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.livekit.android.LiveKit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import ru.garveto.next.OtherUser
import ru.garveto.next.StubServer
import ru.garveto.next.app
import ru.garveto.next.call.CallManager
import ru.garveto.next.signIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class CallScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    /** Bob rings twice: the first call is rejected; the second (video) is accepted, muted, flipped, routed and hung up. */
    @Test fun ringRejectAcceptControlsHangUp() {
        val graph = signIn()
        val bob = OtherUser("bob")
        val conv = runBlocking { bob.api.openDirect("alice").id }
        // The offer is sent only once the app's socket is connected, so the app is ready to
        // receive the ring.
        rule.waitUntil(15_000) { graph.socket.connected.value }
        // The ring takes a call id and a mode. The two rings below use ids that differ in their
        // last character, and one is audio while the other is video.
        val ring = { id: String, mode: String ->
            runBlocking {
                bob.api.callSignal("call_offer", conv, "u-alice", id, "livekit", mode,
                    JsonObject(mapOf("transport" to JsonPrimitive("livekit"))), null)
            }
        }

        ring("0123456789abcdef01234567", "audio")
        rule.see("ВХОДЯЩИЙ АУДИОЗВОНОК")
        rule.onNodeWithText("Звонит…").assertExists()
        rule.onNodeWithContentDescription("Отклонить").performClick()
        rule.see("ЗВОНОК ЗАВЕРШЁН")
        rule.gone("ЗВОНОК ЗАВЕРШЁН")
        // The reject has to reach the other side: bob's pending events must include a call_reject.
        assertTrue(runBlocking { bob.api.pendingEvents() }.any { it.eventType == "call_reject" })

        // The microphone is granted before the second ring, so accepting the video call asks only
        // for the camera, as the check below asserts.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ring("0123456789abcdef01234568", "video")
        rule.see("ВХОДЯЩИЙ ВИДЕОЗВОНОК")
        rule.onNodeWithContentDescription("Принять").performClick()
        // The dialog asks for the camera alone; allowing it answers.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        // Robolectric shows no permission dialog, so the test hands the activity the result
        // itself, with the request code it recorded. It runs on the UI thread, as activity
        // callbacks do.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        rule.see("СОЕДИНЕНИЕ")
        val bobRoom = LiveKit.create(app())
        // Bob gets a room URL and token from the server for this conversation and joins. The
        // screen is expected to show НА СВЯЗИ after that.
        runBlocking { bob.api.rtcSession(conv, "video").let { bobRoom.connect(it.url, it.token) } }
        rule.see("НА СВЯЗИ")

        rule.onNodeWithContentDescription("Микрофон").performClick()
        rule.see("Включить")
        rule.see("Видео вкл.")
        rule.waitUntil(15_000) { graph.calls.call.value?.localVideo != null } // the own preview is shown
        rule.onNodeWithContentDescription("Камера").performClick()
        rule.waitUntil(5_000) { graph.calls.call.value?.frontCamera == false }
        rule.onNodeWithContentDescription("Динамик").performClick()
        rule.waitUntil(5_000) { graph.calls.call.value?.route == CallManager.Route.SPEAKER }

        rule.onNodeWithContentDescription("Завершить").performClick()
        rule.see("ЗВОНОК ЗАВЕРШЁН")
        // Hanging up has to take the app out of the room. Bob's room waits until it has no remote
        // participants, and only then does it disconnect.
        rule.waitUntil(15_000) { bobRoom.remoteParticipants.isEmpty() }
        bobRoom.disconnect()
        rule.gone("ЗВОНОК ЗАВЕРШЁН") // the ended call leaves the screen
    }
}
