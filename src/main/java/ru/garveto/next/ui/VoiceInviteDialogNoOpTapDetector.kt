/*
 * Listens for taps and ignores them, so taps on this area trigger no action.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectVoiceInviteDialogNoOpTap() {
    detectTapGestures {}
}
