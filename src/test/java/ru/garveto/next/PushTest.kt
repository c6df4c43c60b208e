/*
 * Checks the push path under Robolectric. One test confirms that a new token reaches the stub
 * server. The other confirms that a message push posts a notification, the notification opens its
 * chat, and reading the chat cancels it. The first test stops the server and reads its stored
 * state with python's pickle, then restarts the server. The second launches MainActivity from the
 * notification's own intent and drives it through Compose.
 */
package ru.garveto.next

import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.garveto.next.push.PushService
import ru.garveto.next.ui.startServerAndDisplays

@RunWith(RobolectricTestRunner::class)
class PushTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    /**
     * An empty compose rule lets the test launch the activity itself, here through
     * ActivityScenario with the notification's intent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun tokenIsRegisteredOnTheServer() {
        val graph = signIn()
        // onNewToken is called directly on a set-up service. The sleep gives the registration time
        // to reach the server.
        Robolectric.setupService(PushService::class.java).onNewToken("fcm-token-1")
        Thread.sleep(1000)
        StubServer.stop() // the server keeps its state in state.pickle
        try {
            // Prints the DEVICE_TOKENS entry of the pickled state. The match expects a tuple of
            // alice's id and this session's device id, plus the token.
            val tokens = ProcessBuilder("python3", "-c",
                "import pickle,sys; print(pickle.load(open(sys.argv[1],'rb'))['DEVICE_TOKENS'])",
                StubServer.data.resolve("state.pickle").path).start().inputStream.bufferedReader().readText()
            assertTrue(tokens, tokens.contains("'u-alice', '${graph.session.deviceId}'") && tokens.contains("fcm-token-1"))
        } finally {
            // Restarted even when the check fails, so later tests in the class still have a
            // server.
            StubServer.start()
        }
    }

    @Test fun messageNotificationOpensTheChatAndReadingCancelsIt() {
        val graph = signIn()
        waitUntil { graph.chats.rows.value.any { it.conversation.title == "Команда" } }
        val conv = graph.chats.rows.value.first { it.conversation.title == "Команда" }.conversation.id
        // A data-only message naming the conversation goes straight to onMessageReceived. The
        // builder needs a target address, hence the string.
        Robolectric.setupService(PushService::class.java).onMessageReceived(
            RemoteMessage.Builder("x@fcm").setData(
                mapOf("type" to "message", "event_type" to "message_created", "conversation_id" to conv, "title" to "Команда"),
            ).build(),
        )
        val nm = shadowOf(app().getSystemService(NotificationManager::class.java))
        // single requires exactly one notification on the messages channel.
        val n = nm.allNotifications.single { it.channelId == "messages" }
        assertEquals(conv, shadowOf(n.contentIntent).savedIntent.getStringExtra("open_conversation_id"))
        // The notification's intent opens the chat; back leads to the list, which a rotation keeps.
        ActivityScenario.launch<MainActivity>(shadowOf(n.contentIntent).savedIntent).use { s ->
            val inChat = { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.waitUntil(15_000, inChat)
            s.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(15_000) { !inChat() }
            // After recreation the activity must stay on the list and not reopen the chat from the
            // launch intent's extra.
            s.recreate()
            compose.waitForIdle()
            assertFalse(inChat())
        }

        // markRead cancels the notification before it returns, so the check runs without a wait.
        runBlocking { graph.chats.markRead(conv) }
        assertTrue(nm.allNotifications.none { it.channelId == "messages" })
    }
}
