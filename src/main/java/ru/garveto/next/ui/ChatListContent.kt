package ru.garveto.next.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.Conversation

class ChatListContent(
    val items: List<*>,
    val firstState: MutableState<*>,
    val conversation: Conversation,
    val ledger: MotionLedger,
    val graph: AppGraph,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val conversationId: String,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>
) : (LazyListScope) -> Any? {
    /**
     * The LazyListScope comes last, after twelve captured values; seven of them are MutableState,
     * so their order must match chatListContent's parameters exactly.
     */
    override fun invoke(listScope: LazyListScope): Any? {
        return chatListContent(
            items, firstState, conversation, ledger, graph, secondState, thirdState, conversationId,
            fourthState, fifthState, sixthState, seventhState, listScope
        )
    }
}
