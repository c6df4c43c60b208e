/*
 * Holds the authorization screen's colors, font and entry animation timing, grouped per element as
 * gradient start and end colors plus a border color.
 */
package ru.garveto.next.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/**
 * Визуальные константы экрана авторизации.
 */
internal object AuthTokens {
    // — Карточка —
    val cardFrom = Color(0xFA101012)
    val cardTo = Color(0xFC070708)
    /**
     * In each Color literal the leading byte is alpha, so border values such as 0x21FFFFFF are
     * translucent white over the dark fills.
     */
    val cardBorder = Color(0x21FFFFFF)

    // — Верхний блик карточки —
    val cardInset = Color(0x0FFFFFFF)

    // — Активная вкладка —
    val tabActiveFrom = Color(0xFA37373B)
    val tabActiveTo = Color(0xFC161618)
    val tabActiveBorder = Color(0x6BFFFFFF)

    // — Вторичные кнопки —
    val ghostFrom = Color(0xF5212124)
    val ghostTo = Color(0xFA0E0E10)
    val ghostBorder = Color(0x24FFFFFF)
    val ghostText = Color(0xFFF1F1F2)

    // — Текстовые поля —
    val inputFrom = Color(0xF5121214)
    val inputTo = Color(0xFA09090A)
    val inputBorder = Color(0x21FFFFFF)
    val placeholder = Color(0xC79A9AA4)
    val inputText = Color(0xFFF4F4F5)

    /**
     * A generic sans-serif family, so the platform's default sans font is used rather than a
     * bundled one.
     */
    val controlFont: GenericFontFamily = FontFamily.SansSerif

    // Ease-out кривая появления
    val ENTER_EASING: CubicBezierEasing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)
    /**
     * A const val, so the Int is inlined at compile time wherever it is read.
     */
    const val ENTER_MS = 260
}
