package ru.garveto.next.ui

import android.Manifest
import android.app.Notification
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.AppGraph
import ru.garveto.next.MainActivity
import ru.garveto.next.OtherUser
import ru.garveto.next.StubServer
import ru.garveto.next.app
import ru.garveto.next.call.VoiceService
import ru.garveto.next.signIn
import ru.garveto.next.waitUntil

/** Voice rooms (job 19) and the sound pad (job 20): alice in «Голосовой», bob in the room through /rtc. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class VoiceRoomTest {
    companion object {
        // MainActivity reads its display (frame stats): activities get their own display context, as on a device.
        @JvmStatic @BeforeClass fun server() {
            System.setProperty("robolectric.createActivityContexts", "true")
            StubServer.start()
        }
    }

    private lateinit var graph: AppGraph

    /** alice is signed in before the app starts, so it opens on the chat list. */
    @get:Rule(order = 0) val signedIn = object : ExternalResource() {
        override fun before() { graph = signIn() }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val bob by lazy { OtherUser("bob") }
    private var bobRoom: WebSocket? = null

    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    private fun see(text: String) = waitFor(hasText(text))
    private fun tap(label: String) = rule.onAllNodes(hasContentDescription(label)).onFirst().performClick()
    private fun toast(prefix: String) {
        // The request answers on the main looper, which this wait runs (the compose rule's wait does not).
        runCatching { waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true } }
        val last = ShadowToast.getTextOfLatestToast()
        assertTrue("toast: $last", last?.startsWith(prefix) == true)
    }
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** alice joins (the chat header's join button makes the same call), then bob enters the room. */
    private fun joinWithBob() {
        runBlocking { graph.chats.resync() }
        graph.voice.join("c-voice", "Голосовой")
        val s = runBlocking { bob.api.rtcSession("c-voice", "audio") }
        bobRoom = OkHttpClient().newWebSocket(Request.Builder().url(s.url + "?access_token=" + s.token).build(), object : WebSocketListener() {})
        see("В канале · 2")
    }

    @After fun leave() {
        bobRoom?.close(1000, null)
        if (::graph.isInitialized) graph.voice.leave()
    }

    /** The row with who is in and the call bar; mic and sound; the window with camera and noise filter; PiP; the ongoing notification; leave. */
    @Test fun sessionRowBarWindowAndLeave() {
        joinWithBob()
        waitFor(hasText("Боб") and hasClickAction())
        tap("Выключить микрофон")
        waitFor(hasContentDescription("Включить микрофон"))
        tap("Выключить входящий звук")
        waitFor(hasContentDescription("Включить входящий звук"))

        tap("Открыть окно")
        waitFor(hasContentDescription("Свернуть окно"))
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA)
        tap("Включить камеру")
        waitFor(hasContentDescription("Выключить камеру"))
        tap("Шумоподавление")
        rule.onNodeWithText("DeepFilterNet").performClick()
        see("18 дБ")

        // Picture-in-picture shows only the room.
        rule.runOnUiThread { rule.activity.inPip.value = true }
        waitGone(hasContentDescription("Свернуть окно"))
        see("Голосовой")
        rule.runOnUiThread { rule.activity.inPip.value = false }

        val started = generateSequence { shadowOf(app()).nextStartedService }
            .first { it.component?.className == VoiceService::class.java.name }
        val service = Robolectric.buildService(VoiceService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Голосовой", shadowOf(service).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        tap("Свернуть окно")
        tap("Завершить")
        waitGone(hasContentDescription("Завершить"))
    }

    /** Member menu (voice volume, request a stream, own mic gain, write), watching bob's screen share, invites by call and text. */
    @Test fun memberMenuStreamAndInvite() {
        joinWithBob()
        rule.onAllNodes(hasText("Боб") and hasClickAction()).onFirst().performClick()
        see("@bob")
        rule.onNodeWithContentDescription("Громкость голоса").performSemanticsAction(SemanticsActions.SetProgress) { it(0.4f) }
        see("40%")
        rule.onNodeWithText("Запросить трансляцию").performClick()
        toast("Попросили Боб включить трансляцию")
        bobRoom!!.send("""{"type":"publish","track":{"sid":"TR_screen","source":"screen_share","kind":"video","muted":false}}""")
        see("Уже транслирует")
        back()
        waitGone(hasText("@bob"))

        tap("Открыть окно")
        rule.onNodeWithText("Смотреть").performClick()
        see("Трансляция: Боб")
        tap("Закрыть трансляцию")
        waitGone(hasText("Трансляция: Боб"))

        rule.onAllNodes(hasText("Алиса") and hasClickAction()).onLast().performClick()
        rule.onNodeWithContentDescription("Громкость микрофона (до 200%)").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        see("50%")
        back()

        tap("Пригласить")
        see("Кэрол")
        rule.onAllNodes(hasText("Кэрол") and hasClickAction()).onLast().performClick()
        rule.onNodeWithText("Пригласить").performClick()
        toast("Звонковое приглашение отправлено: 1.")
        tap("Пригласить")
        rule.onNodeWithText("Текстом").performClick()
        rule.onAllNodes(hasText("Боб") and hasClickAction()).onLast().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("заходи")
        rule.onNodeWithText("Пригласить").performClick()
        toast("Текстовое приглашение отправлено: 1.")

        tap("Свернуть окно")
        rule.onAllNodes(hasText("Боб") and hasClickAction()).onFirst().performClick()
        rule.onNodeWithText("Написать").performClick()
        waitGone(hasText("ЧАТЫ"))
    }

    /** An incoming alert glows on bob's tile; play and stop a sound; remove from the panel and a collection; live collection; volumes. */
    @Test fun soundPad() {
        joinWithBob()
        tap("Открыть окно")
        runBlocking { bob.api.playSound("c-voice", "library", "bell") }
        waitFor(hasStateDescription("Играет звук"))

        tap("Звуки")
        see("Тада")
        rule.onNodeWithText("Тада").performClick()
        waitFor(hasText("Тада") and isSelected())
        rule.onNodeWithText("Остановить всё").performScrollTo().performClick()
        waitFor(hasText("Тада") and isNotSelected())

        rule.onNodeWithText("Выбрать").performScrollTo().performClick()
        rule.onNodeWithText("Тук-тук").performClick()
        rule.onNodeWithText("Убрать (1)").performScrollTo().performClick()
        waitGone(hasText("Тук-тук"))

        rule.onNodeWithText("Любимое").performClick()
        rule.onNodeWithText("Живая подборка: включить").performScrollTo().performClick()
        see("Живая подборка: выключить")
        rule.onNodeWithText("Выбрать").performScrollTo().performClick()
        rule.onNodeWithText("Колокольчик").performClick()
        rule.onNodeWithText("Убрать (1)").performScrollTo().performClick()
        waitGone(hasText("Колокольчик"))

        rule.onNodeWithContentDescription("Громкость моих звуков").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        see("50%")
        rule.onNodeWithText("Заглушить чужие звуки").performScrollTo().performClick()
        see("Включить чужие звуки")
    }
}
