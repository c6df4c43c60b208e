/*
 * Logs the IME bottom inset on every frame where it changes and on the next three steady frames,
 * along with the two values held in ImeProbe. The loop has no exit, so it stops only when its
 * coroutine is cancelled.
 */
package ru.garveto.next.ui

import android.util.Log
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Density

/** Каждый UI-кадр читаем текущую высоту IME. */
internal suspend fun pollIme(insets: WindowInsets, density: Density) {
    // -1 means no earlier frame exists, so the first frame is never logged, because lastTs has
    // nothing to measure from.
    var prevBottom = -1
    var lastTs = 0L
    var stableFrames = 0
    while (true) {
        withFrameNanos { ts ->
            val bottom = insets.getBottom(density)
            val isChange = bottom != prevBottom
            // After a change, stableFrames reads 0, 1, 2, 3 over four frames, and all four are
            // logged. At 3 it stays silent until the inset moves again.
            if (isChange || stableFrames < 3) {
                stableFrames = if (isChange) 0 else stableFrames + 1
                if (prevBottom >= 0) {
                    val dtMs = (ts - lastTs) / 1_000_000
                    Log.i(
                        "NextIme",
                        "dt=${dtMs}ms " +
                        "ime=$bottom " +
                        "composerTop=${ImeProbe.composerTop.toInt()} " +
                        "newestBottom=${ImeProbe.newestBottom.toInt()}"
                    )
                }
            }
            prevBottom = bottom
            lastTs = ts
        }
    }
}
