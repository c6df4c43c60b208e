package ru.garveto.next.ui

import ru.garveto.next.AppGraph
import ru.garveto.next.data.Conversation

/** Удалить чат и у всех участников. */
suspend fun deleteChatForAll(graph: AppGraph, conversation: Conversation) {
    // The scope "all" removes it for every participant. API errors propagate.
    graph.api.deleteConversation(conversation.id, "all")
}
