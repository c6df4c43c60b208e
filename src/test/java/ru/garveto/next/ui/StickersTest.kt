/*
 * Tests the sticker set preview in MainActivity's window under Robolectric, signed in as bob
 * against the stub server. A tgs sticker of «Котики» must first yield Lottie JSON with a positive
 * duration. Then host swaps in the preview, and shows and hidden poll the semantics tree while the
 * set is removed, added back and a sticker is picked.
 */
package ru.garveto.next.ui

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.airbnb.lottie.LottieCompositionFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garveto.next.AppGraph
import ru.garveto.next.MainActivity
import ru.garveto.next.StubServer
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.signIn
import ru.garveto.next.waitUntil

/** The sticker panel and the set preview in MainActivity's window, with the app's graph signed in. */
@RunWith(RobolectricTestRunner::class)
class StickersTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun host(content: @Composable () -> Unit) = rule.runOnUiThread {
        // Runs on the UI thread because setContent replaces the activity's own content. In a Box,
        // later children draw on top, so OverlayHost renders above the tested content.
        rule.activity.setContent { GarvetoTheme { Box(Modifier.fillMaxSize()) { content(); OverlayHost.Render() } } }
    }

    /**
     * waitUntil fails the test if the condition is still false after 15 seconds.
     */
    private fun shows(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun hidden(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun team(graph: AppGraph): String {
        waitUntil { graph.chats.rows.value.any { it.title == "Команда" } }
        return graph.chats.rows.value.first { it.title == "Команда" }.conversation.id
    }

    /** The set of a sticker: remove and add it back, pick a sticker (the preview closes); tgs opens in Lottie. */
    @Test fun setPreviewTogglesTheSetAndPicks() {
        val graph = signIn("bob")
        val tgs = runBlocking { graph.api.stickerSets() }.first { it.title == "Котики" }.stickers.first { it.format == "tgs" }
        // The !! fails the test with a NullPointerException when the cache gives no JSON.
        val json = runBlocking { TgsCache.json(graph, tgs) }!!
        assertTrue(LottieCompositionFactory.fromJsonStringSync(json, "tgs").value!!.duration > 0)

        // This is Compose state, so when the third argument's lambda sets it to null, the preview
        // recomposes with no set.
        var setOf by mutableStateOf<String?>(tgs.id)
        val picked = ArrayList<StickerMeta>()
        host { StickerSetPreview(graph, setOf, { setOf = null }) { picked += it } }
        shows("Котики")
        rule.onNodeWithText("Убрать набор").performClick()
        shows("Добавить набор · 3")
        // The count in the button text is matched literally, so a set of another size fails here.
        rule.onNodeWithText("Добавить набор · 3").performClick()
        shows("Убрать набор")
        // Index 0 is used because several nodes may carry the same emoji as their description.
        rule.onAllNodesWithContentDescription(tgs.emoji)[0].performClick()
        hidden("Котики")
        assertEquals(listOf(tgs.id), picked.map { it.id })
        assertTrue(runBlocking { graph.api.stickerSets() }.any { it.title == "Котики" })
    }
}
