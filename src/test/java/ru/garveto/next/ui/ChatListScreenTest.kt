package ru.garveto.next.ui

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.OtherUser
import ru.garveto.next.StubServer
import ru.garveto.next.data.MessageCreate
import ru.garveto.next.signIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ChatListScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    /** Own card with the connection, saved chat first, a group preview with its unread count, typing, an online peer. */
    @Test fun rowsAndOwnCard() {
        val graph = signIn()
        val bob = OtherUser("bob")
        runBlocking { bob.api.openDirect("alice") }
        rule.see("@alice")
        rule.onNodeWithText("Алиса").assertExists()

        runBlocking { bob.api.send("c-team", MessageCreate("обед в час", null, meta = JsonObject(emptyMap()))) }
        rule.see("обед в час", substring = true)
        val unread = graph.chats.rows.value.single { it.conversation.id == "c-team" }.conversation.unreadCount
        assertTrue(unread > 0)
        rule.onNodeWithText(if (unread > 99) "99+" else "$unread").assertExists()
        val top = { t: String -> rule.onNodeWithText(t).getUnclippedBoundsInRoot().top }
        assertTrue(top("Тайлер Дёрден") < top("Команда"))

        // Bob comes online and types in the group.
        val ws = OkHttpClient().newWebSocket(
            Request.Builder().url(StubServer.origin.replace("http", "ws") + "/ws?token=" + bob.current()).build(),
            object : WebSocketListener() {},
        )
        rule.see("в сети")
        ws.send("""{"event_type":"typing","payload":{"conversation_id":"c-team"}}""")
        rule.see("печатает…")
        ws.close(1000, null)
    }

    /** Long press: delete a direct chat for me; a member (not the owner) leaves the group. */
    @Test fun deleteForMeAndLeaveGroup() {
        runBlocking { OtherUser("carol").api.openDirect("bob") }
        signIn("bob")
        rule.see("Кэрол")
        rule.onNodeWithText("Кэрол").performTouchInput { longClick() }
        rule.see("Удалить и у собеседника")
        rule.onNodeWithText("Удалить у себя").performClick()
        rule.gone("Кэрол")
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Чат удалён у вас" }

        rule.onNodeWithText("Команда").performTouchInput { longClick() }
        rule.onNodeWithText("Выйти").performClick()
        rule.gone("Команда")
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Вы вышли из группы" }
        runBlocking { OtherUser("alice").api.addMember("c-team", "bob") }
    }
}
