/*
 * Returns a handler that discards the message by clientMessageId, and does nothing when that id is
 * null.
 */
package ru.garveto.next.ui

import ru.garveto.next.AppGraph

internal fun discardMessageAction(entry: FeedEntry.Msg, graph: AppGraph): () -> Unit = {
    entry.item.clientMessageId?.let(graph.chats::discard)
}
