/*
 * Tests search and channel creation in MainActivity for the default signed-in user. Search results
 * fall into two sections: the user's own chats filtered by title, and people and groups found on
 * the server. Picking a person has to open a direct chat, which is checked in the chat rows the
 * graph holds. Channels are made through the plus button, where a tap and a long press on Создать
 * open different dialogs. Each new channel is checked by its toast and by its conversation kind.
 */
package ru.garveto.next.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.garveto.next.StubServer
import ru.garveto.next.signIn
import ru.garveto.next.waitUntil

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class SearchScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    /**
     * onNode needs exactly one editable field on screen and fails if there are more.
     */
    private fun query() = rule.onNode(hasSetTextAction())

    /** My chats by title, people from the server; a tap opens a direct chat with that person. */
    @Test fun filtersMyChatsAndOpensADirectChat() {
        val graph = signIn()
        rule.see("Команда")
        rule.onNodeWithContentDescription("Поиск").performClick()
        // The lowercase query still has to find Команда.
        query().performTextInput("ком")
        rule.see("В МОИХ ЧАТАХ")
        rule.onNodeWithText("Команда").assertExists()

        query().performTextReplacement("carol")
        rule.see("ЛЮДИ И ГРУППЫ")
        rule.onNodeWithText("@carol").performClick()
        rule.gone("Поиск людей и чатов")
        // The chat is checked in the graph's rows rather than on screen: one row must be direct
        // and carry carol's display name.
        waitUntil { graph.chats.rows.value.any { it.conversation.isDirect && it.title == "Кэрол" } }
    }

    /** "Создать": a tap makes a voice channel, a long press a secret one. */
    @Test fun createsVoiceAndSecretChannels() {
        val graph = signIn()
        rule.see("ЧАТЫ")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Создать").performClick()
        rule.see("Создать канал")
        // The name goes into the second editable field, in the dialog's order.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Планёрка")
        // Exact text matching leaves more than one Создать node, and the second is clicked as the
        // confirm button. onNodeWithText would fail on two matches.
        rule.onAllNodesWithTextExact("Создать")[1].performClick()
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Канал \"Планёрка\" создан" }
        assertEquals("voice", graph.chats.rows.value.single { it.title == "Планёрка" }.conversation.kind)

        // The new channel opened; back to the list for the secret one.
        rule.see("Сообщение")
        rule.onNodeWithText("‹").performClick()
        rule.see("ЧАТЫ")
        rule.onNodeWithText("+").performClick()
        rule.onNodeWithText("Создать").performTouchInput { longClick() }
        rule.see("Секретный канал")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Тайная")
        rule.onAllNodesWithTextExact("Создать")[1].performClick()
        rule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Канал \"Тайная\" создан" }
        // The secret channel's conversation is also of kind voice; here only the dialog title,
        // Секретный канал, tells the two apart.
        assertEquals("voice", graph.chats.rows.value.single { it.title == "Тайная" }.conversation.kind)
    }
}

/**
 * Matches a node's whole text, not a part of it. It is used above where a substring match would
 * catch other labels.
 */
private fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, *>.onAllNodesWithTextExact(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = false))
