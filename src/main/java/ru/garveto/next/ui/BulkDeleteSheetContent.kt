/*
 * Renders the bulk-delete action sheet for the selected chat messages. It offers delete-for-me,
 * delete-for-everyone when every chosen message is the user's own, and cancel. Each delete closes
 * the sheet and clears the selection first, then deletes in `scope`.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem

class BulkDeleteSheetContent(
    private val items: List<ChatItem>,
    private val selected: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val conversationId: String,
    private val bulkDeleting: androidx.compose.runtime.MutableState<Boolean>,
    private val notice: androidx.compose.runtime.MutableState<String?>,
) {
    // Пересчитывается по текущему `selected` при КАЖДОЙ композиции этого листа.
    @Composable
    fun ColumnScope.Content() {
        // Keeps only selected items with a serverId, so the ids below have no nulls and unsent
        // items are skipped.
        val selItems = items.filter { it.key in selected.value && it.serverId != null }
        SheetAction("Удалить у себя") {
            bulkDeleting.value = false
            val ids = selItems.mapNotNull { it.serverId }
            // The selection is cleared before the launch, so the UI resets without waiting for the
            // server; any non-null result becomes the notice.
            selected.value = emptySet()
            scope.launch {
                graph.chats.deleteMessages(conversationId, ids, false)?.let { notice.value = it }
            }
        }
        // Delete-for-everyone appears only if at least one deletable item is selected and all of
        // them are the user's own.
        if (selItems.isNotEmpty() && selItems.all { it.mine }) {
            SheetAction("Удалить у всех") {
                bulkDeleting.value = false
                val ids = selItems.mapNotNull { it.serverId }
                selected.value = emptySet()
                scope.launch {
                    graph.chats.deleteMessages(conversationId, ids, true)?.let { notice.value = it }
                }
            }
        }
        SheetAction("Отмена") { bulkDeleting.value = false }
    }
}
