/*
 * Reads the caption only at send time and hands it with the prepared files to the chat repository.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.media.OutgoingFile

fun sendPrepared(
    graph: AppGraph,
    conversationId: String,
    prepared: ArrayList<OutgoingFile>,
    caption: () -> String,
): ChatRepository.SendResult = graph.chats.sendMedia(conversationId, prepared, caption())
