/*
 * Waits for taps on a voice member, but the tap handler does nothing.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectVoiceMemberTapGestures() {
    detectTapGestures(onTap = { })
}
