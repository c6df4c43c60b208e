package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class ConversationTextAction(
    val scope: CoroutineScope,
    val firstState: MutableState<List<ChatItem>?>,
    val secondState: MutableState<Set<String>>,
    val graph: AppGraph,
    val conversationId: String,
    val thirdState: MutableState<String?>
) : (String) -> Any? {
    /**
     * Only the text varies per call; conversationId, graph, scope and the three states stay fixed.
     */
    override fun invoke(text: String): Any? {
        return onConversationText(scope, firstState, secondState, graph, conversationId, thirdState, text)
    }
}
