/*
 * Calls onClose on every tap detected in this pointer input area.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectVoiceInviteDialogCloseTap(
    onClose: () -> Unit,
) {
    detectTapGestures { onClose() }
}
