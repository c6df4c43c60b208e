/*
 * Deletes one message, for everyone when forAll is true, and posts any non-null result from
 * deleteMessages as the notice.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph

class DeleteSingleMessage(
    private val graph: AppGraph,
    private val conversationId: String,
    private val id: String,
    private val forAll: Boolean,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) {
    suspend fun perform() {
        graph.chats.deleteMessages(conversationId, listOf(id), forAll)?.let { notice.value = it }
    }
}
