/*
 * Forwards one chat item to a target chat, then puts the returned text or a fixed text into the
 * notice.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

internal class ForwardOneToChat(
    val graph: AppGraph,
    val item: ChatItem,
    val conversationId: String,
    val targetId: String,
    val notice: MutableState<String?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val result = graph.chats.forward(item, conversationId, targetId)
        // The notice is set only after the forward call returns.
        notice.value = result ?: "\u041f\u0435\u0440\u0435\u0441\u043b\u0430\u043d\u043e"
    }
}
