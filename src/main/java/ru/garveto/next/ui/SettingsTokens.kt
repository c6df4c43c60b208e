/*
 * Each getter passes two colours to themed and is evaluated again on every read, so the colours
 * follow the palette selected at that moment. Field and button values reuse UiTokens rather than
 * defining their own colours.
 */
package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

/** Settings-screen surfaces that follow the selected light or dark palette. */
internal object SettingsTokens {
    val cardTop get() = themed(Color(0xEB141416), Color(0xFFFFFFFF))
    val cardBottom get() = themed(Color(0xFF0A0A0B), Color(0xFFF6F8FB))
    val cardEdge get() = themed(Color(0x1AFFFFFF), Color(0xFFD5DAE5))

    val headerBg get() = themed(Color(0xFF1C1C20), Color(0xFFEEF1F6))
    val headerText get() = themed(Color(0xEBE4E4E8), Color(0xFF303030))
    val headerEdge get() = themed(Color(0x336C6C6C), Color(0xFFD5DAE5))

    /**
     * Field and button edges both read UiTokens.hairline, so changing it changes both.
     */
    val fieldEdge get() = UiTokens.hairline
    val fieldText get() = UiTokens.fieldText

    val buttonEdge get() = UiTokens.hairline
    val buttonText get() = themed(Color(0xFFF1F1F2), Color(0xFF171A21))
}
