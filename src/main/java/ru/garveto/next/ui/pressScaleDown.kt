/*
 * Suspends while pressScale animates to 0.96 over timeout milliseconds, easing out slowly.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun pressScaleDown(pressScale: Animatable<Float, AnimationVector1D>, timeout: Long) {
    // toInt keeps only the low 32 bits of timeout.
    pressScale.animateTo(0.96f, tween(timeout.toInt(), easing = LinearOutSlowInEasing))
}
