package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class ChatItemToggle(
    val item: ChatItem,
    val state: MutableState<ChatItem?>,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val conversationId: String,
    val otherState: MutableState<String?>
) : (Boolean) -> Any? {
    /**
     * The checked value is appended last; item, scope, graph and conversationId stay fixed across
     * every toggle.
     */
    override fun invoke(checked: Boolean): Any? {
        return onChatItemToggle(item, state, scope, graph, conversationId, otherState, checked)
    }
}
