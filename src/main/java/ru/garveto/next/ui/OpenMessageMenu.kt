/*
 * Returns a handler that opens the menu for the message, but only once the message has a serverId.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.chat.ChatItem

internal fun openMessageMenu(entry: FeedEntry.Msg, menuFor: MutableState<ChatItem?>): () -> Unit = {
    if (entry.item.serverId != null) menuFor.value = entry.item
}
