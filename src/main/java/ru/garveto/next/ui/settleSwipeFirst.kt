/*
 * Suspends while swipe animates back to 0 over 180 ms with the default tween easing.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun settleSwipeFirst(swipe: Animatable<Float, AnimationVector1D>) {
    swipe.animateTo(0f, tween(180))
}
