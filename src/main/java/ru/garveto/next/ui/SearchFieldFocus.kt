/*
 * Requests focus through the given FocusRequester when run as a suspend block.
 */
package ru.garveto.next.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class SearchFieldFocus(
    val focus: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focus.requestFocus()
    }
}
