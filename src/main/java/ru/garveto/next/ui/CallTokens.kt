/*
 * Opaque dark palette for call screens; every color here has full alpha, unlike the translucent
 * authorization tokens.
 */
package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color

// Палитра звонков.
internal object CallTokens {
    val bg = Color(0xFF030303)
    val panel = Color(0xFF141416)
    val border = Color(0xFF2A2A2F)
    val text = Color(0xFFF5F5F6)
    val muted = Color(0xFFA2A2A8)
    val active = Color(0xFF404046)
}
