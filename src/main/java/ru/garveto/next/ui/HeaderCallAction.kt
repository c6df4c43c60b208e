package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Binds one conversationId with its states and graph; every invoke passes the same captured values
 * to onHeaderCall.
 */
class HeaderCallAction(
    val conversationId: String,
    val askMic: MutableState<Boolean>,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val context: Context,
    val notice: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? {
        return onHeaderCall(conversationId, askMic, scope, graph, context, notice)
    }
}
