/*
 * Suspends in detectTapGestures and calls onClose on every tap recognised in this pointer scope.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapToClose(
    onClose: () -> Unit,
) {
    return detectTapGestures(
        onTap = {
            onClose()
        }
    )
}
