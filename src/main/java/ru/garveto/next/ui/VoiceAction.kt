package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/**
 * Binds a VoiceController to one conversation; four states are handed on in fixed order, and
 * swapping two still compiles.
 */
class VoiceAction(
    val controller: VoiceController,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val conversationId: String,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>
) : () -> Any? {
    override fun invoke(): Any? {
        return onVoiceAction(controller, scope, graph, conversationId, firstState, secondState, thirdState, fourthState)
    }
}
