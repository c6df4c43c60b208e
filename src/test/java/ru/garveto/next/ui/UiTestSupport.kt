package ru.garveto.next.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher
import ru.garveto.next.MainActivity
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import ru.garveto.next.StubServer

/**
 * MainActivity under test. Effects run on a standard test dispatcher, so a coroutine of
 * rememberCoroutineScope resumes on the main thread after I/O, as on a device (the default unconfined
 * one resumes on the I/O thread, where a Toast cannot be made).
 */
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

/** Waits until a node with [text] is shown (a part of its text when [substring]). */
fun AndroidComposeTestRule<*, *>.see(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: Throwable) { println("DBG " + onRoot().printToString()); throw e }

/** Waits until no node with [text] is shown. */
fun AndroidComposeTestRule<*, *>.gone(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

/**
 * The stub server, and activities with their own display context (as on a device: MainActivity reads its
 * display's refresh rate for the frame stats). Call from @BeforeClass, before the rule starts the activity.
 */
fun startServerAndDisplays() {
    System.setProperty("robolectric.createActivityContexts", "true")
    StubServer.start()
}

/** A phone's screen (Robolectric's default is 320x470 dp, too short for the login card with the reset form). */
const val PHONE = "w411dp-h914dp"
