package ru.garveto.next.ui

import kotlinx.coroutines.delay

suspend fun buzzAfterDelay(haptics: HoldHaptics) {
    // The 180 ms wait plus the 420 ms ramp ends with the 600 ms hold.
    delay(180)
    // Нарастающая дрожь, медленно разгоняющаяся к концу 600 мс удержания.
    haptics.ramp(420L)
}
