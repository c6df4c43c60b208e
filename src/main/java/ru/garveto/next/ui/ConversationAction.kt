package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Binds one conversationId with its states and graph; every invoke passes the same captured values
 * to onConversationAction.
 */
class ConversationAction(
    val conversationId: String,
    val state: MutableState<Boolean>,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val context: Context,
    val otherState: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? {
        return onConversationAction(conversationId, state, scope, graph, context, otherState)
    }
}
