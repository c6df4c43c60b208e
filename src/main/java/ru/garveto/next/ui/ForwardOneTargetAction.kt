package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class ForwardOneTargetAction(
    val scope: CoroutineScope,
    val forwardOne: MutableState<ChatItem?>,
    val graph: AppGraph,
    val item: ChatItem,
    val conversationId: String,
    val notice: MutableState<String?>
) : (String) -> Any? {
    /**
     * The target id is appended last, after the item and conversationId bound at construction; an
     * empty id is passed on unchanged.
     */
    override fun invoke(targetId: String): Any? {
        return onForwardOneTarget(scope, forwardOne, graph, item, conversationId, notice, targetId)
    }
}
