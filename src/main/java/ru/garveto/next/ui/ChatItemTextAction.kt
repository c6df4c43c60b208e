package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class ChatItemTextAction(
    val scope: CoroutineScope,
    val state: MutableState<ChatItem?>,
    val graph: AppGraph,
    val item: ChatItem,
    val conversationId: String,
    val otherState: MutableState<String?>
) : (String) -> Any? {
    /**
     * Text is appended last, after the item and conversationId bound at construction; empty text
     * is passed on unchanged.
     */
    override fun invoke(text: String): Any? {
        return onChatItemText(scope, state, graph, item, conversationId, otherState, text)
    }
}
