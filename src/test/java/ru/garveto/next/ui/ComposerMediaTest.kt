package ru.garveto.next.ui

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.garveto.next.AppGraph
import ru.garveto.next.MainActivity
import ru.garveto.next.StubServer
import ru.garveto.next.app
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.VoiceRecorder
import ru.garveto.next.signIn
import ru.garveto.next.waitUntil

/** The composer's media pieces in MainActivity's window, with the app's graph signed in. */
@RunWith(RobolectricTestRunner::class)
class ComposerMediaTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val notices = ArrayList<String?>()

    private fun host(content: @Composable () -> Unit) = rule.runOnUiThread {
        rule.activity.setContent { GarvetoTheme { Box(Modifier.fillMaxSize()) { content(); OverlayHost.Render() } } }
    }

    private fun shows(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun hidden(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun team(graph: AppGraph): String {
        waitUntil { graph.chats.rows.value.any { it.title == "Команда" } }
        return graph.chats.rows.value.first { it.title == "Команда" }.conversation.id
    }

    /** Waits for the chat's timeline to match [cond]; a timeout names its newest items. */
    private fun sent(graph: AppGraph, chat: String, cond: (List<ChatItem>) -> Boolean) {
        runCatching { waitUntil { cond(graph.chats.feed(chat).value) } }.onFailure {
            throw AssertionError(graph.chats.feed(chat).value.takeLast(3).joinToString("\n"), it)
        }
    }

    /** The record button, the recorder panel and the composer's send button as ChatScreen joins them. */
    private fun composer(graph: AppGraph, chat: String): () -> VoiceController {
        var controller: VoiceController? = null
        host {
            val voice = rememberVoiceController(graph, chat) { notices += it }
            controller = voice
            val scope = rememberCoroutineScope()
            val send = remember {
                VoiceAction(voice, scope, graph, chat, mutableStateOf(""), mutableStateOf<ChatItem?>(null),
                    mutableStateOf<ChatItem?>(null), mutableStateOf<String?>(null))
            }
            Column {
                VoiceRecorderPanel(voice)
                RecordButton(voice, rememberMicStarter(voice) { notices += it })
                Text("Отправить", Modifier.clickable { send() })
            }
        }
        return { controller!! }
    }

    /** "Файл": two picked documents, one of them gone; the other goes with the caption. */

    /**
     * Tap records, "Остановить" makes the draft, "Отправить" sends it. Robolectric's MediaRecorder
     * encodes nothing, so the test puts an AAC file where the recorder was told to write.
     */
    @Test fun voiceMessageIsRecordedAndSent() {
        val graph = signIn()
        val chat = team(graph)
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val voice = composer(graph, chat)
        rule.onNodeWithContentDescription("Записать голосовое").performClick()
        shows("Идет запись голосового сообщения")

        val recorder = VoiceController::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(voice())
        val out = VoiceRecorder::class.java.getDeclaredField("file").apply { isAccessible = true }.get(recorder) as File
        javaClass.getResourceAsStream("/media/voice.m4a")!!.use { i -> out.outputStream().use { i.copyTo(it) } }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        rule.onNodeWithText("Остановить").performClick()
        shows("Предпросмотр голосового сообщения")
        shows("0:01")

        rule.onNodeWithText("Отправить").performClick()
        hidden("Предпросмотр голосового сообщения")
        sent(graph, chat) {
            it.any { m ->
                m.serverId != null && m.media.singleOrNull()?.attachment?.kind == Attachment.Kind.VOICE
            }
        }
    }

    /**
     * A hold switches the button to video notes; a tap starts one: the full-screen recorder's live
     * preview waits for CameraX, which has no camera under Robolectric, so no take begins.
     */
    @Test fun videoNoteModeStartsTheCameraRecorder() {
        val graph = signIn()
        val chat = team(graph)
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        val voice = composer(graph, chat)
        rule.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(700))
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithContentDescription("Записать кружочек").performTouchInput { up() }
        rule.onNodeWithContentDescription("Записать кружочек").performClick()
        rule.waitUntil(15_000) { voice().recording }
        assertEquals(VoiceController.Mode.VIDEO_NOTE, voice().recordingKind)
        assertEquals(false, voice().video.active)
    }
}
