/*
 * Forwards a list of chat items one by one to a target chat and reports the outcome in a notice.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

internal class ForwardAllToChat(
    val list: List<ChatItem>,
    val graph: AppGraph,
    val conversationId: String,
    val targetId: String,
    val notice: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    // Forwards every item; shows the last non-null result, or the forwarded count when there was none.
    override suspend fun invoke(scope: CoroutineScope) {
        var lastResult: String? = null
        for (item in list) {
            val result = graph.chats.forward(item, conversationId, targetId)
            // A null result leaves lastResult as it was.
            if (result == null) {
                continue
            }
            lastResult = result
        }
        // The fallback count is list.size, the number of items attempted, whatever each forward
        // returned.
        notice.value = lastResult ?: ("\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e: " + list.size)
    }
}
