package ru.garveto.next.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.garveto.next.AppGraph
import ru.garveto.next.data.Conversation

/** Item content for the chat feed: day chips and selectable message rows. */
private class ChatItemContent(
    private val items: List<FeedEntry>,
    private val entries: List<FeedEntry>,
    private val selected: MutableState<Set<String>>,
    private val conversation: Conversation,
    private val ledger: MotionLedger,
    private val graph: AppGraph,
    private val replyTo: MutableState<ChatItem?>,
    private val editing: MutableState<ChatItem?>,
    private val query: String,
    private val viewing: MutableState<ChatItem?>,
    private val menuFor: MutableState<ChatItem?>,
    private val previewSticker: MutableState<StickerRef?>,
    private val hitKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Day entries are never selectable. Any selected key switches every message row into
        // selection mode. The toggle is remembered per entry and selection state, so it is rebuilt
        // only when either changes.
        when (val entry = items[i]) {
            is FeedEntry.Day -> DayChip(entry.day)
            is FeedEntry.Msg ->
                SelectableRow(
                    selectionMode = selected.value.isNotEmpty(),
                    selected = selected.value.contains(entry.item.key),
                    onToggle = remember(entry, selected) { SelectToggle(entry, selected) },
                    content = SelectedMessageContent(
                        entry, conversation, ledger, graph, replyTo, editing, query,
                        viewing, menuFor, previewSticker, hitKey, selected
                    ),
                )
        }
    }
}
