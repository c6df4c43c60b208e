/*
 * Runs chat scenarios in MainActivity as alice against the stub server, while other users act
 * through their own Api. Local helpers wait on semantics nodes matched by text, with a 20 s limit.
 * openChat counts the chat as open once an editable field exists, and send types into the last
 * editable field and taps send. Messages carry a tag taken from the clock, so rows left on the
 * server by other runs don't match. The failed-send scenario stops the server and restarts it in a
 * finally block, so the shared server is running again afterwards.
 */
package ru.garveto.next.ui

import android.content.ClipboardManager
import android.content.Context
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.MainActivity
import ru.garveto.next.OtherUser
import ru.garveto.next.StubServer
import ru.garveto.next.app
import ru.garveto.next.signIn

/** The chat screen as alice sees it in the app, with bob and carol acting through their own Api. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() {
            // MainActivity reads its display (frame stats): activities get their own display context.
            System.setProperty("robolectric.createActivityContexts", "true")
            StubServer.start()
        }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Holds when any node matches. With substring set, the text only needs to be contained in a
     * node.
     */
    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) { shows(text, substring) }

    private fun waitGone(text: String) = rule.waitUntil(20_000) { !shows(text) }

    /**
     * The title can show more than once, so the first match is clicked. The chat counts as open
     * once any editable field appears.
     */
    private fun openChat(title: String) {
        waitFor(title)
        rule.onAllNodesWithText(title)[0].performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        // Types into the last of the editable fields found on screen.
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    /**
     * Long-presses the first row showing the text, waits for the menu entry, then taps it.
     */
    private fun menu(text: String, action: String) {
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        waitFor(action)
        rule.onNodeWithText(action).performClick()
    }

    /**
     * On timeout, the assertion error names the latest toast, so a failure shows what appeared
     * instead.
     */
    private fun toast(text: String) = runCatching { rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == text } }
        .getOrElse { throw AssertionError("the latest toast: ${ShadowToast.getTextOfLatestToast()}", it) }

    private val OtherUser.direct get() = runBlocking { api.openDirect("alice") }.id

    private fun openDirect(bob: OtherUser) {
        // Only the server-side conversation matters here, so the id is dropped. resync then pulls
        // the conversation into alice's list before the chat is opened by bob's display name.
        bob.direct
        runBlocking { app().graph.chats.resync() }
        openChat("Боб")
    }

    /** Job 9: send, reply, edit, copy, forward one and many, select and delete, retry and cancel a failed send. */
    @Test fun sendReplyEditDeleteForward() {
        val bob = OtherUser("bob")
        signIn("alice")
        openDirect(bob)
        // The last digits of the clock set this run's messages apart from older ones on the same
        // server.
        val tag = System.nanoTime() % 100000
        send("раз $tag")
        waitFor("раз $tag")
        menu("раз $tag", "Ответить")
        send("два $tag")
        waitFor("два $tag")
        // After the reply, two rows show the first text: the message itself and the quote inside
        // the reply.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("раз $tag").fetchSemanticsNodes().size == 2 }  // quoted in the reply

        menu("два $tag", "Изменить")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("два+ $tag")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("два+ $tag")
        // The edited mark is matched as part of a longer text.
        waitFor("изм.", substring = true)

        menu("два+ $tag", "Копировать")
        val clip = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy must put exactly the message text on the system clipboard.
        assertEquals("два+ $tag", clip.primaryClip!!.getItemAt(0).text.toString())

        menu("два+ $tag", "Переслать")
        waitFor("Команда")
        rule.onNodeWithText("Команда").performClick()
        toast("Переслано")

        // Two selected: forwarded together, then deleted for both sides.
        // The original is the older row, after the reply (which quotes it) in the reversed feed.
        menu("два+ $tag", "Выбрать")
        rule.onAllNodesWithText("раз $tag").onLast().performClick()
        waitFor("Выбрано: 2")
        rule.onNodeWithText("Переслать").performClick()
        waitFor("Команда")
        rule.onNodeWithText("Команда").performClick()
        toast("Переслано: 2")
        // The forward is checked on the server: the last ten messages of c-team, read by bob, must
        // include both texts in their ciphertext fields.
        val team = runBlocking { bob.api.messages("c-team", limit = 10) }.map { it.ciphertext }
        assertTrue(team.containsAll(listOf("раз $tag", "два+ $tag")))
        menu("два+ $tag", "Выбрать")
        rule.onAllNodesWithText("раз $tag").onLast().performClick()
        rule.onNodeWithContentDescription("Удалить выбранные").performClick()
        // Chooses deletion for both sides; both rows must then leave the screen.
        rule.onNodeWithText("Удалить у всех").performClick()
        waitGone("два+ $tag")
        waitGone("раз $tag")

        send("три $tag")
        waitFor("три $tag")
        menu("три $tag", "Удалить")
        rule.onNodeWithText("Удалить у себя").performClick()
        waitGone("три $tag")

        // With the server down the send fails: retry once it is back, or cancel.
        StubServer.stop()
        // Whatever fails inside, finally restarts the server for the checks below and for later
        // tests.
        try {
            // The first failed send is cancelled and its row has to vanish. The second is left
            // failed, so Повторить can be tried once the server is back.
            send("пять $tag")
            waitFor("Отменить")
            rule.onNodeWithText("Отменить").performClick()
            waitGone("пять $tag")
            send("четыре $tag")
            waitFor("Повторить")
        } finally {
            StubServer.start()
        }
        // Retrying with the server running clears the retry button and keeps the message.
        rule.onNodeWithText("Повторить").performClick()
        waitGone("Повторить")
        waitFor("четыре $tag")
    }

    /** Job 14: a link to a page on this machine gets its card; its video plays in an overlay and downloads. */
    @Test fun linkCardPlaysAndDownloadsItsVideo() {
        // The WebM file from the test resources is served as the page's video.
        val clip = javaClass.getResourceAsStream("/stickers/alpha.webm")!!.readBytes()
        // The page holds a title, which the card shows, and an og:video tag with a path relative
        // to the page.
        val html = "<title>Клип с этой машины</title><meta property=\"og:video\" content=\"clip.webm\">".toByteArray()
        // Port 0 lets the system pick a free port, which is read back through page.address.port
        // when the link is built.
        val page = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        for ((path, type, body) in listOf(Triple("/page", "text/html; charset=utf-8", html), Triple("/clip.webm", "video/webm", clip))) {
            page.createContext(path) { x ->
                x.responseHeaders.add("Content-Type", type)
                // The length is set from the body's size before the body is written. use then
                // closes the response stream.
                x.sendResponseHeaders(200, body.size.toLong())
                x.responseBody.use { it.write(body) }
            }
        }
        page.start()
        try {
            signIn("alice")
            openChat("Команда")
            val link = "смотри http://localhost:${page.address.port}/page"
            send(link)
            waitFor("Клип с этой машины")
            rule.onNodeWithText("Клип с этой машины").performClick()
            waitFor("✕")
            rule.onNodeWithText("✕").performClick()
            waitGone("✕")

            // The download entry is in the menu of the message that holds the link.
            menu(link, "Скачать видео")
            toast("Видео сохранено в «Загрузки»")
            // Robolectric records content resolver inserts. The last one must be a Downloads row
            // whose file name and type come from the served video.
            val saved = shadowOf(app().contentResolver).insertStatements.last()
            assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, saved.uri)
            assertEquals("clip.webm", saved.contentValues.getAsString(MediaStore.Downloads.DISPLAY_NAME))
            assertEquals("video/webm", saved.contentValues.getAsString(MediaStore.Downloads.MIME_TYPE))
        } finally {
            // Runs even when the test fails, and stops the page server with no wait for open
            // exchanges.
            page.stop(0)
        }
    }

    /** Job 15: the group sheet lists the members and adds one by username. */
    @Test fun groupInfoAddsMember() {
        // Takes carol out of c-team so the group starts at two members. runCatching lets the test
        // go on if that call fails.
        runCatching { runBlocking { OtherUser("carol").api.leaveConversation("c-team") } }
        signIn("alice")
        runBlocking { app().graph.chats.resync() }
        openChat("Команда")
        // Tapping the title inside the open chat opens the group sheet.
        rule.onAllNodesWithText("Команда")[0].performClick()
        waitFor("Участники: 2")
        rule.onNodeWithText("Добавить в группу").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("carol")
        rule.onNodeWithText("Добавить").performClick()
        waitFor("Участники: 3")
        rule.onNodeWithText("@carol").assertExists()

        // System back closes the sheet, then the chat.
        repeat(2) { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        // After two presses of back, the chat counts as closed once no editable field is left.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}
