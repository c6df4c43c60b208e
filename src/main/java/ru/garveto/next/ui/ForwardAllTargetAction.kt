package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class ForwardAllTargetAction(
    val scope: CoroutineScope,
    val forwarding: MutableState<List<ChatItem>?>,
    val selected: MutableState<Set<String>>,
    val graph: AppGraph,
    val conversationId: String,
    val notice: MutableState<String?>
) : (String) -> Any? {
    /**
     * Only the target id varies per call; conversationId, graph, scope and the three states stay fixed.
     */
    override fun invoke(targetId: String): Any? {
        return onForwardAllTarget(scope, forwarding, selected, graph, conversationId, notice, targetId)
    }
}
