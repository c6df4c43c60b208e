/*
 * Tests the login screen in MainActivity: a failed sign-in, the password reset with its arithmetic
 * captcha, and the start screen chosen for a user who is already signed in. Fields are found by
 * their position among editable nodes, so adding or reordering a field shifts the indexes used
 * here.
 */
package ru.garveto.next.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garveto.next.StubServer
import ru.garveto.next.signIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class LoginScreenTest {
    companion object {
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
    }

    @get:Rule val rule = mainActivityRule()

    /**
     * Picks the i-th editable node in screen order. Per the test's own comment, 0 is the login, 1
     * the password, 2 the email and 3 the captcha answer.
     */
    private fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]

    /** Signed out: login; a wrong password, then the reset with its captcha, then the right password. */
    @Test fun wrongPasswordResetThenSignIn() {
        field(0).performTextInput("alice@garveto.test")
        field(1).performTextInput("not-her-password")
        rule.onNodeWithText("Войти").performClick()
        rule.see("Неверный логин или пароль")

        rule.onNodeWithText("Забыли пароль?").performClick()
        rule.see("Сколько будет", substring = true)
        // Reads the prompt's text out of its semantics, so the sum can be worked out.
        val prompt = rule.onNodeWithText("Сколько будет", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // The regex needs the numbers split by a spaced plus sign. A prompt ending in "3 + 4"
        // gives a = 3 and b = 4, and "7" is typed as the answer.
        val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(prompt)!!.destructured
        // The reset email was filled from the login; fields: login, password, email, answer.
        rule.onAllNodesWithText("alice@garveto.test").assertCountEquals(2)
        field(3).performTextInput("${a.toInt() + b.toInt()}")
        rule.onNodeWithText("Отправить ссылку для сброса").performClick()
        rule.see("Если адрес зарегистрирован", substring = true)
        rule.onNodeWithText("Открыть ссылку сброса").assertExists()

        // Puts the right password in place of the wrong one, while the login stays as typed.
        field(1).performTextReplacement("alice-pass")
        rule.onNodeWithText("Войти").performClick()
        rule.see("ЧАТЫ")
    }

    /** Signed in when the activity starts: the chat list, not the login. */
    @Test fun startsOnTheChatListWhenSignedIn() {
        rule.see("Войти")
        // Signs in from the test while the login screen shows. Recreating the activity then checks
        // which screen a fresh start picks for a stored session.
        signIn()
        rule.activityRule.scenario.recreate()
        rule.see("ЧАТЫ")
        rule.gone("Войти")
    }
}
