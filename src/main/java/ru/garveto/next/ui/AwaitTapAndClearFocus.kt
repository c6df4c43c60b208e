package ru.garveto.next.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * A tap dismisses the IME only if it *ends* as a tap. A press held past the
 * long-press timeout does not count as a tap and leaves focus as it is.
 */
internal suspend fun AwaitPointerEventScope.awaitTapAndClearFocus(focus: FocusManager) {
    // Initial pass sees the press before children, so taps on fields or buttons still count;
    // requireUnconsumed=false keeps their consumption from hiding it.
    val pass = PointerEventPass.Initial
    val down = awaitFirstDown(requireUnconsumed = false, pass = pass)
    // Holding past the timeout yields null, so focus stays.
    val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        while (true) {
            val event = awaitPointerEvent(pass)
            // Losing the first pointer's change means no tap.
            val change = event.changes.firstOrNull { it.id == down.id } ?: return@withTimeoutOrNull null
            // Moved beyond slop → a drag/scroll, not a tap → leave the keyboard alone.
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                return@withTimeoutOrNull null
            }
            if (!change.pressed) return@withTimeoutOrNull change
        }
    }
    if (up != null) focus.clearFocus()
}
