/*
 * Holds the chat screen's named colors; each property is a getter that passes a pair of ARGB
 * colors to themed and returns its result on every read rather than a stored value.
 */
package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

object ChatTokens {
    val headerBg get() = themed(Color(0xFA080809), Color(0xFAFCFDFE))

    val headerLine get() = themed(Color(0x6B636363), Color(0xE6C4C4C4))

    val title get() = themed(Color(0xFFF7F7F8), Color(0xFF171A21))

    /**
     * Both arguments are the same color, so this token does not change with whatever themed picks
     * between.
     */
    val meta get() = themed(Color(0xD6B4B4BC), Color(0xD6B4B4BC))

    val bubbleInset get() = themed(Color(0x14F3F3F4), Color(0x00FFFFFF))

    val chipText get() = themed(Color(0xE6E2E2E6), Color(0xFF303030))

    val chipBg get() = themed(Color(0xEB101012), Color(0xF5ECF0F6))

    val chipBorder get() = themed(Color(0x1CFFFFFF), Color(0xF2BFBFBF))

    val control get() = themed(Color(0xFF242426), Color(0xFFEEEEF0))

    val edge get() = themed(Color(0xFF343438), Color(0xFFC9C9CF))

    val inputText get() = themed(Color(0xFFF4F4F5), Color(0xFF171A21))
}
