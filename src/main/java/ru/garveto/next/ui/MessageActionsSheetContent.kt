/*
 * Builds the body of a message's action sheet as a Column, showing either the action list or a
 * delete confirmation depending on showDeleteConfirm. The deleting state is only written here,
 * never read. The delete action sets it to true and cancel sets it to false. Every other action
 * just calls its callback.
 */
package ru.garveto.next.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.garveto.next.chat.ChatItem

internal class MessageActionsSheetContent(
    private val readers: @Composable (() -> Unit)?,
    private val onSelect: () -> Unit,
    private val onReply: () -> Unit,
    private val item: ChatItem,
    private val onCopy: () -> Unit,
    private val onForward: () -> Unit,
    private val canEdit: Boolean,
    private val onEdit: () -> Unit,
    private val onDownloadVideo: (() -> Unit)?,
    private val onSave: () -> Unit,
    private val deleting: MutableState<Boolean>,
    private val onDelete: (Boolean) -> Unit,
) {
    /**
     * It is an extension on AnimatedContentScope and a member of this class, so it can only be
     * called where both receivers are in scope.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(showDeleteConfirm: Boolean) {
        Column(Modifier, Arrangement.Top, Alignment.Start) {
            if (!showDeleteConfirm) {
                readers?.invoke()
                SheetAction("Выбрать", onSelect)
                SheetAction("Ответить", onReply)
                // Copy needs non-blank text, so a message with only media and blank text gets no
                // copy action.
                if (item.text.isNotBlank() && !item.unavailable) SheetAction("Копировать", onCopy)
                if (!item.unavailable) SheetAction("Переслать", onForward)
                if (canEdit) SheetAction("Изменить", onEdit)
                // The download action depends only on the callback being non-null; there is no
                // separate flag.
                onDownloadVideo?.let { SheetAction("Скачать видео", it) }
                if (item.media.isNotEmpty() && !item.unavailable) SheetAction("Сохранить как…", onSave)
                // This does not call onDelete; it only switches deleting so the confirmation can
                // be shown.
                SheetAction("Удалить") { deleting.value = true }
            } else {
                // Delete confirmation: local delete, delete for everyone (own messages only), or cancel
                SheetAction("Удалить у себя") { onDelete(false) }
                // Only this action passes true, and only for messages where item.mine is set.
                if (item.mine) SheetAction("Удалить у всех") { onDelete(true) }
                // Cancel resets deleting and calls no callback.
                SheetAction("Отмена") { deleting.value = false }
            }
        }
    }
}
