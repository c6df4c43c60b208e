/*
 * Saves an edited message text through graph.chats and updates the editing UI from the result.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class EditMessageAction(
    private val graph: AppGraph,
    private val conversationId: String,
    private val targetId: String,
    private val text: String,
    private val editing: androidx.compose.runtime.MutableState<ChatItem?>,
    private val draft: androidx.compose.runtime.MutableState<String>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun perform() {
        val err = graph.chats.editText(conversationId, targetId, text)
        // A null result means success: editing ends, the draft is emptied and the old notice is
        // cleared. Otherwise editing stays open and the error shows.
        if (err == null) { editing.value = null; draft.value = ""; notice.value = null }
        else notice.value = err
    }
}
