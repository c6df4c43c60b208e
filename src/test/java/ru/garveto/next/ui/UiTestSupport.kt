package ru.garveto.next.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText

/** Waits until a node with [text] is shown (a part of its text when [substring]). */
fun AndroidComposeTestRule<*, *>.see(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until no node with [text] is shown. */
fun AndroidComposeTestRule<*, *>.gone(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
