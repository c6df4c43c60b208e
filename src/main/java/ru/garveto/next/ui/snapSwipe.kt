/*
 * Moves swipe to next at once, with no animation, and stops any animation running on it.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

internal suspend fun snapSwipe(swipe: Animatable<Float, AnimationVector1D>, next: Float) {
    swipe.snapTo(next)
}
