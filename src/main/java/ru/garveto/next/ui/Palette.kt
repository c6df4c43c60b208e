/*
 * Supplies theme-dependent colors and brushes for the chat UI. Color getters hand a pair of values
 * to themed on every read, and brush getters test ThemeState.light each time, so the choice
 * follows the current theme without callers caching anything. Bubble fills are 145-degree linear
 * gradients whose endpoints are worked out from each shape's size when its shader is created.
 */
package ru.garveto.next.ui

import android.graphics.Shader
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Suppress("SpellCheckingInspection")
object Palette {
    val bg: Color get() = themed(Color(0xFF030303), Color(0xFFFFFFFF))
    val bgSoft: Color get() = themed(Color(0xFF070707), Color(0xFFF7F9FC))
    val panel: Color get() = themed(Color(0xFF0D0D0E), Color(0xFFFFFFFF))
    val panel2: Color get() = themed(Color(0xFF141416), Color(0xFFF1F4F9))
    val panel3: Color get() = themed(Color(0xFF1B1B1E), Color(0xFFEEEEF0))
    val text: Color get() = themed(Color(0xFFF5F5F6), Color(0xFF171A21))
    val bubbleText: Color get() = themed(Color(0xFFF3F3F4), Color(0xFF171A21))
    val muted: Color get() = themed(Color(0xFFA2A2A8), Color(0xFF545454))
    val border: Color get() = themed(Color(0xFF2A2A2F), Color(0xFFC4C4C4))
    val accent: Color get() = themed(Color(0xFFF2F2F3), Color(0xFF171A21))
    val danger: Color get() = themed(Color(0xFFE8E8EA), Color(0xFF171A21))
    val ok: Color get() = themed(Color(0xFFD8D8DC), Color(0xFF3D4047))

    val bubbleBorder: Color get() = themed(Color(0x1AFFFFFF), Color(0xE6C3C3C3))
    val bubbleBorderMine: Color get() = themed(Color(0x2EFFFFFF), Color(0xE6C3C3C3))
    val headerBorder: Color get() = themed(Color(0x17FFFFFF), Color(0xE6C4C4C4))

    /**
     * Direction is (sin 145°, -cos 145°) ≈ (0.574, 0.819), pointing right and down in screen
     * coordinates.
     */
    private fun gradient145(from: Color, to: Color): ShaderBrush = object : ShaderBrush() {
        override fun createShader(size: Size): Shader {
            val rad = Math.toRadians(145.0)
            val vx = sin(rad).toFloat()
            val vy = -cos(rad).toFloat()
            // Half the box's extent projected onto the direction, so both end colors fall on
            // opposite corners. For a 100x100 box: half ≈ (57.4 + 81.9) / 2 ≈ 69.6, giving from ≈
            // (10.1, -7.0) and to ≈ (89.9, 107.0).
            val half = (abs(size.width * vx) + abs(size.height * vy)) / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            return LinearGradientShader(
                from = Offset(c.x - vx * half, c.y - vy * half),
                to = Offset(c.x + vx * half, c.y + vy * half),
                colors = listOf(from, to)
            )
        }
    }

    /**
     * Built once; only their shaders depend on size. Light mode uses one brush for both own and
     * peer bubbles.
     */
    private val bubbleMeDark = gradient145(Color(0xFA2E2E32), Color(0xFA18181B))
    private val bubblePeerDark = gradient145(Color(0xFA18181B), Color(0xFA0D0D0F))
    private val bubbleLight = gradient145(Color(0xFFFFFFFF), Color(0xFFF2F5F9))

    val bubbleMe: Brush get() = if (ThemeState.light) bubbleLight else bubbleMeDark
    val bubblePeer: Brush get() = if (ThemeState.light) bubbleLight else bubblePeerDark
    /**
     * Each read builds a new vertical gradient brush.
     */
    val headerShell: Brush
        get() = Brush.verticalGradient(
            if (ThemeState.light) listOf(Color(0xFAFFFFFF), Color(0xFAF1F4F9))
            else listOf(Color(0xFA111113), Color(0xFC09090A))
        )
    val composerShell: Brush
        get() = Brush.verticalGradient(
            if (ThemeState.light) listOf(Color(0xFAFFFFFF), Color(0xFAF1F4F9))
            else listOf(Color(0xFA111113), Color(0xFC080809))
        )
}
