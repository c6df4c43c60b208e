/*
 * Each pad color is a pair of values passed to themed, which picks one for the current theme.
 */
package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

// Цвета пэда для тёмной и светлой темы
internal object SoundPadTokens {
    /**
     * Custom getters call themed on every read rather than storing a value, so a theme change
     * shows up the next time a color is read.
     */
    val button: Color get() = themed(Color(0xFF252529), Color(0xFFF1F1F3))
    val buttonEdge: Color get() = themed(Color(0xFF36363C), Color(0xFFD5D5DB))
    val select: Color get() = themed(Color(0xFF0A0A0B), Color(0xFFFFFFFF))
    val selectEdge: Color get() = themed(Color(0x2EFFFFFF), Color(0xFFC9C9CF))
    val volume: Color get() = themed(Color(0xFF070708), Color(0xFFF7F7F9))
    val railOn: Color get() = themed(Color(0xFFB8B9BE), Color(0xFF55565C))
    val railOff: Color get() = themed(Color(0xFF393A3E), Color(0xFFD5D5DB))
}
