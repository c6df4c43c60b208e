/*
 * Recognises taps in this pointer scope but does nothing on them, suspending while
 * detectTapGestures runs.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectTapIgnore() {
    return detectTapGestures(
        onTap = { /* no action on tap */ }
    )
}
