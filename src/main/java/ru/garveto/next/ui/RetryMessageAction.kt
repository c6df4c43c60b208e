/*
 * Returns a handler that retries the message by clientMessageId, and does nothing when that id is
 * null.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph

internal fun retryMessageAction(entry: FeedEntry.Msg, graph: AppGraph): () -> Unit = {
    entry.item.clientMessageId?.let(graph.chats::retry)
}
