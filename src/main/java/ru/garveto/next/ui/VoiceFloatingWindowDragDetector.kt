/*
 * Moves a floating window by adding each drag delta to a shared offset state.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectVoiceFloatingWindowDrag(
    offsetState: MutableState<Offset>,
) {
    detectDragGestures { change, dragAmount ->
        change.consume()
        // Deltas add up, so an offset of (10, 5) and a drag of (3, -2) give (13, 3).
        offsetState.value = offsetState.value + dragAmount
    }
}
