/*
 * Handles one press on the record button. One background job starts the haptic buzz, while
 * ringUntilFull fills hold toward 1 over 600 ms and then switches voice into hold mode. The
 * pointer loop ends on release; a move past 30 dp cancels both jobs and clears hold. A release
 * with no switch and no move counts as a tap.
 */
package ru.garveto.next.ui

import android.os.SystemClock

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun PointerInputScope.recordGesture(
    coroutineScope: CoroutineScope,
    haptics: HoldHaptics,
    onTap: () -> Unit,
    voice: VoiceController,
    hold: MutableFloatState,
) {
    awaitPointerEventScope {
        val down = awaitFirstDown()
        val startPos = down.position
        val slop = 30.dp.toPx()
        var moved = false
        val switched = Ref.BooleanRef()
        val t0 = SystemClock.uptimeMillis()
        val buzzJob = coroutineScope.launch { buzzAfterDelay(haptics) }
        // Пока не сработало переключение, кольцо заполняется до 600 мс;
        // при отпускании или сдвиге пальца отменяется.
        val ringJob = coroutineScope.launch { ringUntilFull(t0, switched, haptics, voice, hold) }
        while (true) {
            val ev = awaitPointerEvent()
            // An event with no changes ends the gesture as if the finger were lifted.
            val change = ev.changes.firstOrNull() ?: break
            // Сдвиг пальца дальше порога отменяет удержание и тап.
            if ((change.position - startPos).getDistance() > slop) moved = true
            if (!change.pressed) break
            if (moved) {
                buzzJob.cancel()
                ringJob.cancel()
                hold.value = 0f
            }
        }
        buzzJob.cancel()
        ringJob.cancel()
        hold.value = 0f
        // haptics.cancel is skipped only when the hold switch has fired.
        if (!switched.element) {
            haptics.cancel()
        }
        if (!switched.element && !moved) {
            onTap()
        }
    }
}
