/*
 * Every 16 ms it sets hold to the elapsed time over 600 ms, capped at 1, so 300 ms gives 0.5. On
 * reaching 1 it sets switched, clicks, calls holdSwitch and stops.
 */
package ru.garveto.next.ui

import android.os.SystemClock

import androidx.compose.runtime.MutableFloatState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

suspend fun ringUntilFull(
    t0: Long,
    switched: Ref.BooleanRef,
    haptics: HoldHaptics,
    voice: VoiceController,
    hold: MutableFloatState,
) {
    while (true) {
        val p = ((SystemClock.uptimeMillis() - t0) / 600f).coerceAtMost(1f)
        hold.value = p
        if (p >= 1f) {
            switched.element = true
            haptics.click()
            voice.holdSwitch()
            break
        }
        delay(16)
    }
}
