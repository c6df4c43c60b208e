/*
 * Suspends until the given press-scale Animatable springs back to 1f.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Пружинной анимацией возвращает «press scale» обратно к 1f.
 */
internal suspend fun springBackPressScale(pressScale: Animatable<Float, AnimationVector1D>) {
    // A damping ratio under 1 lets the value overshoot 1f slightly before settling.
    pressScale.animateTo(
        targetValue = 1f,
        animationSpec = spring(
            dampingRatio = 0.6f,
            stiffness = 1500f,
        ),
    )
}
