/*
 * Builds two font families from single variable-font resources. Each listed weight becomes a Font
 * whose weight-axis setting equals its declared weight, so the selected entry renders at that
 * exact weight.
 */
package ru.garveto.next.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import ru.garveto.next.R

/**
 * Covers weights 400 to 800 in steps of 100, all from one resource.
 */
val Manrope = FontFamily(
    variable(R.font.manrope_variable, 400),
    variable(R.font.manrope_variable, 500),
    variable(R.font.manrope_variable, 600),
    variable(R.font.manrope_variable, 700),
    variable(R.font.manrope_variable, 800),
)

/**
 * 760 is a non-standard weight, which FontWeight accepts because it lies within 1 to 1000.
 */
val Sora = FontFamily(
    variable(R.font.sora_variable, 600),
    variable(R.font.sora_variable, 700),
    variable(R.font.sora_variable, 760),
    variable(R.font.sora_variable, 800),
)

/** One weight of a variable font, with the matching weight axis setting. */
private fun variable(res: Int, weight: Int): Font = Font(
    resId = res,
    weight = FontWeight(weight),
    variationSettings = FontVariation.Settings(FontVariation.weight(weight)),
)
