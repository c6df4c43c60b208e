/*
 * Returns a handler that adds or removes the message's key in the selection set, ignoring messages
 * without a serverId.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState

internal fun toggleMessageSelection(entry: FeedEntry.Msg, selected: MutableState<Set<String>>): () -> Unit = {
    if (entry.item.serverId != null) {
        val key = entry.item.key
        selected.value = if (key in selected.value) selected.value - key else selected.value + key
    }
}
