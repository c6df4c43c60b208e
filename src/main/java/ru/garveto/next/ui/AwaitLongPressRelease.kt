package ru.garveto.next.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Возвращается, когда указатель (по [change]) больше не нажат — либо пропал
 * из события, либо отпущен, либо ушёл дальше [slop] от исходной позиции.
 */
internal suspend fun AwaitPointerEventScope.awaitLongPressRelease(
    pass: PointerEventPass,
    change: PointerInputChange,
    slop: Float,
): Boolean {
    while (true) {
        val events = awaitPointerEvent(pass)
        // A pointer missing from the event counts as released.
        val live = events.changes.firstOrNull { it.id == change.id } ?: return true
        if (!live.pressed) return true
        // Distance is measured from the position in the original change, not from the previous
        // event.
        if ((live.position - change.position).getDistance() > slop) return true
    }
}
