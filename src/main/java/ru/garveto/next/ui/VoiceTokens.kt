package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

/** Voice-call colour tokens. Most flip with the app theme via [themed] (night
 *  colour first, day colour second); the glow envelopes switch on
 *  [ThemeState.light]. */
internal object VoiceTokens {
    // Surface layers.
    val card: Color get() = themed(Color(0xFF202024), Color(0xFFE9E9EC))
    /**
     * Tokens are getters, so each read re-checks the theme; caching a value would freeze it in one
     * theme.
     */
    val cardRow: Color get() = themed(Color(0xFF29292D), Color(0xFFDEDEE3))

    // The hang-up red is the same in both themes; the rest follow the theme.
    val hangup: Color get() = Color(0xFFED7474)
    /**
     * The leading byte is alpha, so pill is translucent in both themes and status only at night.
     */
    val status: Color get() = themed(Color(0xDBACACB5), Color(0xFF6F6F6F))
    val pill: Color get() = themed(Color(0xEB121214), Color(0xB8FFFFFF))
    val pillName: Color get() = themed(Color(0xFFEEF4FF), Color(0xFF171A21))
    val liveDot: Color get() = themed(Color(0xFF74FFC4), Color(0xFF22A36F))
    val actionOn: Color get() = themed(Color(0xFF36363A), Color(0xFFDEDEE3))

    /** A glow envelope: the gradient pair plus the same-hue alphas
     *  (border · ring · avatar ring · halo) and its paired text colour. */
    class Glow(
        val top: Color,        // top-left corner
        val bottom: Color,     // bottom-right corner
        val border: Color,     // outer edge line
        val ring: Color,       // broad avatar ring
        val avatarRing: Color, // thin avatar ring
        val avatarHalo: Color, // narrow halo around the avatar
        val text: Color,       // the envelope's status/title/timer colour
    )

    /** Speaking glow. */
    val speaking: Glow get() = if (ThemeState.light)
        /**
         * Every read builds a fresh Glow for the current theme. In light, ring and avatarHalo are
         * fully transparent, so only border and the thin avatar ring carry the hue.
         */
        Glow(Color(0xFFF2FFF9), Color(0xFFE2F7EE), Color(0x6B22A36F), Color(0x00000000),
             Color(0x1F22A36F), Color(0x00000000), Color(0xFF14251E))
    else
        Glow(Color(0xFA1A2A23), Color(0xFC0F1714), Color(0x7574FFC4), Color(0x2E74FFC4),
             Color(0x2974FFC4), Color(0x2E74FFC4), Color(0xFFEEF4FF))

    /** Sound-alert glow. */
    val soundAlert: Glow get() = if (ThemeState.light)
        /**
         * Same argument order and light-theme transparency as speaking, in a red hue.
         */
        Glow(Color(0xFFFFF5F5), Color(0xFFF8E3E3), Color(0x6BC73A3A), Color(0x00000000),
             Color(0x1FC73A3A), Color(0x00000000), Color(0xFF2A1214))
    else
        Glow(Color(0xFA2A1A1C), Color(0xFC170F10), Color(0x75FF5C5C), Color(0x2EFF5C5C),
             Color(0x29FF5C5C), Color(0x2EFF5C5C), Color(0xFFFFF0F0))
}
