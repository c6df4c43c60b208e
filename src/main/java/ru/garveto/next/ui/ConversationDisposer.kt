package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.garveto.next.AppGraph

/** Closes the conversation when the effect leaves the composition. */
internal class ConversationDisposer(
    private val graph: AppGraph,
    private val conversationId: String,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, closing by conversationId.
     */
    override fun dispose() {
        graph.chats.close(conversationId)
    }
}
