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
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
    @Test fun attachMenuSendsPickedFiles() {
        val graph = signIn()
        val chat = team(graph)
        var open by mutableStateOf(true)
        var queued = 0
        host { AttachMenu(graph, chat, open, { open = false }, { "отчёт за неделю" }, { queued++ }) { notices += it } }
        rule.onNodeWithText("Файл").performClick()
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)

        val report = File(app().cacheDir, "report.txt").apply { writeText("итоги") }
        val picked = ClipData.newRawUri("", Uri.fromFile(report)).apply { addItem(ClipData.Item(Uri.fromFile(File(app().cacheDir, "gone.txt")))) }
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setClipData(picked)) }
        waitUntil { queued == 1 }
        assertEquals(listOf("Подготовка файлов…", "Один файл не открылся"), notices)
        waitUntil {
            graph.chats.feed(chat).value.any {
                it.serverId != null && it.text == "отчёт за неделю" && it.media.single().attachment.name == "report.txt"
            }
        }
    }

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
        waitUntil {
            graph.chats.feed(chat).value.any { m ->
                m.serverId != null && m.media.singleOrNull()?.attachment?.let { it.kind == Attachment.Kind.VOICE && it.durationSec == 1.5 } == true
            }
        }
    }

    /**
     * A hold switches the button to video notes; a tap opens the full-screen recorder, which binds
     * CameraX to the live preview. Robolectric has no camera, so binding fails and the recorder
     * closes with its notice.
     */
    @Test fun videoNoteModeOpensTheCameraRecorder() {
        val graph = signIn()
        val chat = team(graph)
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        composer(graph, chat)
        rule.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(700))
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithContentDescription("Записать голосовое").performTouchInput { up() }
        rule.onNodeWithContentDescription("Записать кружочек").performClick()
        shows("Отмена")
        waitUntil { "Не удалось включить камеру" in notices }
        hidden("Отмена")
    }
}
