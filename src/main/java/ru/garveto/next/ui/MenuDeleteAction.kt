package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class MenuDeleteAction(
    val item: ChatItem,
    val menuFor: MutableState<ChatItem?>,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val conversationId: String,
    val notice: MutableState<String?>
) : (Boolean) -> Any? {
    /**
     * The forAll value is appended last; item, scope, graph and conversationId stay fixed across
     * every call.
     */
    override fun invoke(forAll: Boolean): Any? {
        return onMenuDelete(item, menuFor, scope, graph, conversationId, notice, forAll)
    }
}
