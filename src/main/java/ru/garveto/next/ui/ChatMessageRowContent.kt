/*
 * Builds one chat message row by casting the feed entry to a message and passing it to MessageRow
 * with callbacks that write the shared screen state. Media viewing, reply, sticker preview and the
 * message menu go through that state. Retry and cancel of sending go to graph.chats. The highlight
 * and selection flags are read from state each time Content runs.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.data.Conversation
import ru.garveto.next.media.MediaRef

internal class ChatMessageRowContent(
    private val entry: FeedEntry,
    private val conversation: Conversation?,
    private val ledger: MotionLedger,
    private val graph: AppGraph,
    private val replyTo: MutableState<ChatItem?>,
    private val editing: MutableState<ChatItem?>,
    private val query: String,
    private val viewing: MutableState<MediaRef?>,
    private val menuFor: MutableState<ChatItem?>,
    private val previewSticker: MutableState<String?>,
    private val hitKey: MutableState<String?>,
    private val selected: MutableState<Set<String>>,
) {
    @Composable
    fun Content() {
        // The cast throws for any entry that is not a FeedEntry.Msg, so callers must pass only
        // message entries here.
        val msg = entry as FeedEntry.Msg
        // Sender details are only relevant in group chats (neither direct nor saved).
        val isGroup = conversation != null && !conversation.isDirect && !conversation.isSaved
        // The elapsed motion time is looked up by the row's motion key in the shared ledger.
        val itemElapsed = ledger.elapsed(msg.motionKey)
        MessageRow(
            msg,
            isGroup,
            itemElapsed,
            graph.media,
            { viewing.value = it },
            { graph.chats.retrySend(msg.item) },
            { graph.chats.cancelSend(msg.item) },
            openMessageMenu(msg, menuFor),
            {
                // Clearing the edit target first means starting a reply leaves no message in edit
                // mode.
                editing.value = null
                replyTo.value = msg.item
            },
            { previewSticker.value = it },
            // Mark the row the user last jumped to, or any row whose lowercased text contains the query.
            msg.item.key == hitKey.value ||
                (query.isNotEmpty() && msg.item.text.lowercase().contains(query)),
            msg.item.key in selected.value,
        )
    }
}
