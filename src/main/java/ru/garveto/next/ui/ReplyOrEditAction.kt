/*
 * Returns a handler that makes this message the reply target and clears any edit.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.chat.ChatItem

internal fun replyOrEditAction(entry: FeedEntry.Msg, replyTo: MutableState<ChatItem?>, editing: MutableState<ChatItem?>): () -> Unit = {
    replyTo.value = entry.item
    editing.value = null
}
