/*
 * Suspends while animating the appear value to 1 over 220 ms with fast-out-slow-in easing.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun animateAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, tween(220, easing = FastOutSlowInEasing))
}
