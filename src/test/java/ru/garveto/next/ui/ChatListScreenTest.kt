/*
 * Checks the chat list's long-press menu as bob. Carol's direct chat is deleted for bob alone, and
 * bob, a plain member, leaves the team group. Each removal is confirmed in two ways: the row
 * leaves the screen and the latest toast carries the expected text.
 */
package ru.garveto.next.ui

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.OtherUser
import ru.garveto.next.signIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ChatListScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    /** Long press: delete a direct chat for me; a member (not the owner) leaves the group. */
    @Test fun deleteForMeAndLeaveGroup() {
        // Carol opens the direct chat before bob signs in, so it is already on his list.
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
        // Adds bob back to c-team, restoring the membership this test took away on the shared
        // server.
        runBlocking { OtherUser("alice").api.addMember("c-team", "bob") }
    }
}
