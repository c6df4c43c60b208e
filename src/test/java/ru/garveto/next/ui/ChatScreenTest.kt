package ru.garveto.next.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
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
import ru.garveto.next.data.MessageCreate
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.OutgoingFile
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

    private fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(20_000) { shows(text, substring) }

    private fun waitGone(text: String) = rule.waitUntil(20_000) { !shows(text) }

    private fun openChat(title: String) {
        waitFor(title)
        rule.onAllNodesWithText(title)[0].performClick()
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun send(text: String) {
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(text)
        rule.onNodeWithContentDescription("Отправить").performClick()
    }

    private fun menu(text: String, action: String) {
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        waitFor(action)
        rule.onNodeWithText(action).performClick()
    }

    private fun toast(text: String) = rule.waitUntil(20_000) { ShadowToast.getTextOfLatestToast() == text }

    /** Job 8: day chip, older pages while scrolling up, mark read on open; read ticks and readers of my message. */
    @Test fun timelineReadsAndPagesOlder() {
        val bob = OtherUser("bob")
        val first = "стр-${System.nanoTime()}"
        runBlocking {
            bob.api.send("c-team", MessageCreate(first, null, meta = JsonObject(emptyMap())))
            repeat(104) { bob.api.send("c-team", MessageCreate("m$it", null, meta = JsonObject(emptyMap()))) }
        }
        signIn("alice")
        openChat("Команда")
        waitFor("m103")
        val last = runBlocking { bob.api.messages("c-team", limit = 1) }.last()
        rule.waitUntil(20_000) { runBlocking { bob.api.messageReaders("c-team", last.id) }.any { it.user.username == "alice" } }
        // The first message is in an older page: scrolling up loads it; today's chip heads the day.
        val up = { text: String -> rule.waitUntil(40_000) { shows(text).also { if (!it) rule.onNode(hasScrollAction()).performTouchInput { swipeDown() } } } }
        up(first)
        up("Сегодня")

        // My own message: sent (✓), then read by bob (✓✓, and bob among the readers).
        rule.onNodeWithText("‹").performClick()
        openDirect(bob)
        send("читай")
        waitFor("✓")
        runBlocking { bob.api.markRead(bob.direct, null) }
        waitFor("✓✓")
        menu("читай", "Ответить")
        rule.onNodeWithText("Ответ: Алиса").assertExists()
        rule.onAllNodesWithText("читай")[0].performTouchInput { longClick() }
        waitFor("Прочитали: Боб")
    }

    private val OtherUser.direct get() = runBlocking { api.openDirect("alice") }.id

    private fun openDirect(bob: OtherUser) {
        bob.direct
        runBlocking { app().graph.chats.resync() }
        openChat("Боб")
    }

    /** Job 9: send, reply, edit, copy, forward one and many, select and delete, retry and cancel a failed send. */
    @Test fun sendReplyEditDeleteForward() {
        val bob = OtherUser("bob")
        signIn("alice")
        openDirect(bob)
        val tag = System.nanoTime() % 100000
        send("раз $tag")
        waitFor("раз $tag")
        menu("раз $tag", "Ответить")
        send("два $tag")
        waitFor("два $tag")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("раз $tag").fetchSemanticsNodes().size == 2 }  // quoted in the reply

        menu("два $tag", "Изменить")
        rule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("два+ $tag")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("два+ $tag")
        waitFor("изм.", substring = true)

        menu("два+ $tag", "Копировать")
        val clip = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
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
        val team = runBlocking { bob.api.messages("c-team", limit = 10) }.map { it.ciphertext }
        assertTrue(team.containsAll(listOf("раз $tag", "два+ $tag")))
        menu("два+ $tag", "Выбрать")
        rule.onAllNodesWithText("раз $tag").onLast().performClick()
        rule.onNodeWithContentDescription("Удалить выбранные").performClick()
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
        try {
            send("пять $tag")
            waitFor("Отменить")
            rule.onNodeWithText("Отменить").performClick()
            waitGone("пять $tag")
            send("четыре $tag")
            waitFor("Повторить")
        } finally {
            StubServer.start()
        }
        rule.onNodeWithText("Повторить").performClick()
        waitGone("Повторить")
        waitFor("четыре $tag")
    }

    /** Job 10: a photo tile opens the viewer; a file opens in another app and is saved where the user picks. */
    @Test fun mediaTilesViewerOpenAndSave() {
        val graph = signIn("alice")
        openChat("Команда")
        val dir = app().cacheDir
        val photo = File(dir, "cat.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val doc = File(dir, "notes.txt").apply { writeText("заметки") }
        graph.chats.sendMedia("c-team", listOf(OutgoingFile(photo, "cat.png", "image/png", Attachment.Kind.PHOTO, 64, 64, 0.0, null, null)), "")
        graph.chats.sendMedia("c-team", listOf(OutgoingFile(doc, "notes.txt", "text/plain", Attachment.Kind.FILE, 0, 0, 0.0, null, null)), "файл")
        waitFor("notes.txt")
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Фото"))[0].performClick()
        waitFor("✕")
        rule.onNodeWithText("✕").performClick()
        waitGone("✕")

        val activity = shadowOf(rule.activity)
        rule.onNodeWithText("notes.txt").performClick()
        rule.waitUntil(20_000) { activity.peekNextStartedActivity()?.action == Intent.ACTION_VIEW }
        assertEquals("text/plain", activity.nextStartedActivity.type)

        menu("файл", "Сохранить как…")
        rule.waitUntil(20_000) { activity.peekNextStartedActivityForResult() != null }
        val pick = activity.nextStartedActivityForResult
        val target = File(dir, "saved.txt")
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        toast("Сохранено")
        assertEquals("заметки", target.readText())
    }

    /** Job 14: a link to a page on this machine gets its card; its video plays in an overlay and downloads. */
    @Test fun linkPreviewAndLinkedVideo() {
        val page = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/clip.mp4") { ex ->
                val body = """<html><head><title>Кот</title><meta property="og:title" content="Кот на видео">
                    <meta property="og:type" content="video.other"></head></html>""".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            signIn("alice")
            openChat("Команда")
            val link = "http://localhost:${page.address.port}/clip.mp4"
            send("смотри $link")
            waitFor("Кот на видео")
            rule.onNodeWithText("Кот на видео").performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Кот на видео").fetchSemanticsNodes().size == 2 }
            rule.onAllNodesWithText("✕").onLast().performClick()
            rule.waitUntil(20_000) { rule.onAllNodesWithText("Кот на видео").fetchSemanticsNodes().size == 1 }

            menu("смотри $link", "Скачать видео")
            toast("Видео сохранено в «Загрузки»")
        } finally {
            page.stop(0)
        }
    }

    /** Job 15: the group sheet lists the members and adds one by username. */
    @Test fun groupInfoAddsMember() {
        runCatching { runBlocking { OtherUser("carol").api.leaveConversation("c-team") } }
        signIn("alice")
        runBlocking { app().graph.chats.resync() }
        openChat("Команда")
        rule.onAllNodesWithText("Команда")[0].performClick()
        waitFor("Участники: 2")
        rule.onNodeWithText("Добавить в группу").performClick()
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("carol")
        rule.onNodeWithText("Добавить").performClick()
        waitFor("Участники: 3")
        rule.onNodeWithText("@carol").assertExists()
    }
}
