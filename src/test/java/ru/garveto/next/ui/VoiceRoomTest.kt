/*
 * Runs alice's voice room against the stub server on a 400x800 dp screen, and one test narrows it
 * to 300 dp. joinWithBob signs alice in, resyncs chats and joins c-voice. It then puts bob into
 * the same room by opening a bare WebSocket to his rtc session URL, and waits for the count «В
 * канале · 2». The tests drive the room window through content descriptions and texts. @After
 * closes bob's socket and makes alice leave.
 */
package ru.garveto.next.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasStateDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotSelected
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.AppGraph
import ru.garveto.next.MainActivity
import ru.garveto.next.OtherUser
import ru.garveto.next.signIn

/** Voice rooms (job 19) and the sound pad (job 20): alice in «Голосовой», bob in the room through /rtc. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class VoiceRoomTest {
    companion object {
        /**
         * This also turns on per-activity display contexts, which must happen before the rule
         * starts MainActivity.
         */
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private lateinit var graph: AppGraph
    /**
     * Created on first use, inside joinWithBob.
     */
    private val bob by lazy { OtherUser("bob") }
    private var bobRoom: WebSocket? = null

    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
    private fun waitGone(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isEmpty() }
    private fun see(text: String) = waitFor(hasText(text))
    /**
     * onFirst is used because the same description may match several nodes; it throws if none
     * matches.
     */
    private fun tap(label: String) = rule.onAllNodes(hasContentDescription(label)).onFirst().performClick()
    private fun toast(prefix: String) = rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** alice joins (the chat header's join button makes the same call), then bob enters the room. */
    private fun joinWithBob() {
        graph = signIn()
        runBlocking { graph.chats.resync() }
        graph.voice.join("c-voice", "Голосовой")
        val s = runBlocking { bob.api.rtcSession("c-voice", "audio") }
        // Bob's listener ignores every frame; the open socket alone keeps him in the room until
        // leave closes it.
        bobRoom = OkHttpClient().newWebSocket(Request.Builder().url(s.url + "?access_token=" + s.token).build(), object : WebSocketListener() {})
        see("В канале · 2")
    }

    @After fun leave() {
        bobRoom?.close(1000, null)
        // graph is set only after signIn returns, so a test that fails earlier skips leave.
        if (::graph.isInitialized) graph.voice.leave()
    }

    /** An incoming alert glows on bob's tile; play and stop a sound; remove from the panel and a collection; live collection; volumes. */
    @Test fun soundPad() {
        joinWithBob()
        tap("Открыть окно")
        runBlocking { bob.api.playSound("c-voice", "library", "bell") }
        // Waits for bob's tile to report the incoming sound through its state description.
        waitFor(hasStateDescription("Играет звук"))

        tap("Звуки")
        see("Тада")
        rule.onNodeWithText("Тада").performClick()
        // The sound shows as selected while it plays; after Остановить всё it is expected to be
        // unselected.
        waitFor(hasText("Тада") and isSelected())
        rule.onNodeWithText("Остановить всё").performScrollTo().performClick()
        waitFor(hasText("Тада") and isNotSelected())

        rule.onNodeWithText("Выбрать").performScrollTo().performClick()
        rule.onNodeWithText("Тук-тук").performClick()
        // The button text counts the picked sounds, here one.
        rule.onNodeWithText("Убрать (1)").performScrollTo().performClick()
        waitGone(hasText("Тук-тук"))

        rule.onNodeWithText("Любимое").performClick()
        // The same selection flow runs inside the «Любимое» collection after its live mode is
        // switched on.
        rule.onNodeWithText("Живая подборка: включить").performScrollTo().performClick()
        see("Живая подборка: выключить")
        rule.onNodeWithText("Выбрать").performScrollTo().performClick()
        rule.onNodeWithText("Колокольчик").performClick()
        rule.onNodeWithText("Убрать (1)").performScrollTo().performClick()
        waitGone(hasText("Колокольчик"))

        // SetProgress sets the slider value directly; 0.5 is expected to read 50%.
        rule.onNodeWithContentDescription("Громкость моих звуков").performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        see("50%")
        rule.onNodeWithText("Заглушить чужие звуки").performScrollTo().performClick()
        see("Включить чужие звуки")
    }

    /** The own tile's menu on a narrow screen, where the mic gain goes past 100 %. */
    @Test @Config(qualifiers = "w300dp-h800dp") fun ownMenuOnANarrowScreenBoostsTheMic() {
        joinWithBob()
        tap("Открыть окно")
        // onLast picks the last node named Алиса, which the test treats as alice's own tile.
        rule.onAllNodes(hasText("Алиса")).onLast().performClick()
        // A value of 0.75 on this slider is expected to read 150%, three quarters of its 200%
        // ceiling.
        rule.onNodeWithContentDescription("Громкость микрофона (до 200%)")
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.75f) }
        see("150%")
    }
}
