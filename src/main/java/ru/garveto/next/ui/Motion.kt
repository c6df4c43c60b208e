package ru.garveto.next.ui

import androidx.compose.animation.core.CubicBezierEasing

// Animation tokens shared between UI surfaces.
object Motion {
    const val ENTRANCE_MS = 850
    /**
     * Equals 75% of ENTRANCE_MS, rounded (850 × 0.75 = 637.5).
     */
    const val STATUS_REVEAL_AT_MS = 638
    const val STATUS_REVEAL_MS = 220
    val ENTRANCE_EASING = CubicBezierEasing(0.25f, 0.80f, 0.25f, 1f)
}
