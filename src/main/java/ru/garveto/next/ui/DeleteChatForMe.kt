package ru.garveto.next.ui

import ru.garveto.next.AppGraph
import ru.garveto.next.data.Conversation

/** Убрать чат только у себя. */
suspend fun deleteChatForMe(graph: AppGraph, conversation: Conversation) {
    // The scope "me" leaves the chat in place for other participants.
    graph.api.deleteConversation(conversation.id, "me")
}
