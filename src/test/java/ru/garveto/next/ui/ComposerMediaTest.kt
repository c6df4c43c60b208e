package ru.garveto.next.ui

import android.Manifest
import android.media.MediaRecorder
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.OtherUser
import ru.garveto.next.app
import ru.garveto.next.media.Attachment
import ru.garveto.next.signIn

/** Robolectric's MediaRecorder encodes nothing: this one leaves the test's AAC file where it was told to write. */
@Implements(MediaRecorder::class)
class AacMediaRecorder : ShadowMediaRecorder() {
    @Implementation override fun stop() {
        super.stop()
        javaClass.getResourceAsStream("/media/voice.m4a")!!.use { i -> File(outputPath).outputStream().use { i.copyTo(it) } }
    }
}

/** The composer's voice messages and video notes in MainActivity's chat screen, signed in as alice. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE, shadows = [AacMediaRecorder::class])
class ComposerMediaTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    private fun openTeam(vararg permissions: String) {
        shadowOf(app()).grantPermissions(*permissions)
        signIn("alice")
        rule.see("Команда")
        rule.onAllNodesWithText("Команда")[0].performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun sendButtons() = rule.onAllNodesWithContentDescription("Отправить").fetchSemanticsNodes().size

    /** A take under a second leaves nothing; a longer one is previewed and goes by the send button. */
    @Test fun voiceMessageIsRecordedAndSent() {
        openTeam(Manifest.permission.RECORD_AUDIO)
        rule.onNodeWithContentDescription("Записать голосовое").performClick()
        rule.onNodeWithText("Остановить").performClick()
        rule.gone("Идет запись голосового сообщения")
        assertEquals(0, rule.onAllNodesWithText("Предпросмотр голосового сообщения").fetchSemanticsNodes().size)
        assertEquals(0, sendButtons())

        rule.onNodeWithContentDescription("Записать голосовое").performClick()
        rule.see("Идет запись голосового сообщения")
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        rule.onNodeWithText("Остановить").performClick()
        rule.see("Предпросмотр голосового сообщения")
        rule.see("0:01")
        rule.onNodeWithContentDescription("Отправить").performClick()
        rule.gone("Предпросмотр голосового сообщения")
        rule.onNodeWithContentDescription("Записать голосовое").assertExists()
        val bob = OtherUser("bob")
        rule.waitUntil(15_000) {
            app().graph.chats.feed("c-team").value.any { it.serverId != null && it.media.singleOrNull()?.attachment?.kind == Attachment.Kind.VOICE } &&
                runBlocking { bob.api.messages("c-team", limit = 5) }.any { "\"kind\":\"voice\"" in it.meta.toString() }
        }
    }

    /**
     * A hold switches the button to video notes; a tap opens the full-screen recorder, whose live preview
     * waits for CameraX. CameraX reads its config from the manifest, and under Robolectric its provider
     * never finishes starting, so the recorder stays open waiting for the camera: no take begins here.
     */
    @Test fun videoNoteModeStartsTheCameraRecorder() {
        openTeam(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        rule.onNodeWithContentDescription("Записать голосовое").performTouchInput { down(center) }
        ShadowSystemClock.advanceBy(Duration.ofMillis(700))
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithContentDescription("Записать кружочек").performTouchInput { up() }
        rule.onNodeWithContentDescription("Записать кружочек").performClick()
        val recorderOpen = { rule.onAllNodesWithContentDescription("Остановить запись").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(15_000, recorderOpen)
        rule.mainClock.advanceTimeBy(2_000)
        assertTrue(recorderOpen())
        assertNotEquals("Не удалось включить камеру", ShadowToast.getTextOfLatestToast())
    }
}
