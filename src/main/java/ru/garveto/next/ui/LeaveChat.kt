/*
 * Leaves a conversation through the API; errors reach the caller.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph
import ru.garveto.next.data.Conversation

/** Покинуть группу или чат. */
suspend fun leaveChat(graph: AppGraph, conversation: Conversation) {
    graph.api.leaveConversation(conversation.id)
}
