package ru.garveto.next.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp

/** Inline SVG icons: 24px viewBox, stroke 1.7, round caps/joins, `#efeff1` at
 *  ~94% alpha. Each is built from the SVG's own path data. */
internal object WebIcons {
    /**
     * Alpha byte 0xF0 is the ~94% in the header.
     */
    private val stroke = Color(0xF0EFEFF1)

    // SVG path for a full circle drawn as two arcs.
    private fun circle(cx: Float, cy: Float, r: Float) =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${r * 2} 0a$r $r 0 1 0 ${-r * 2} 0"

    /**
     * circle(12f, 12f, 2.25f) yields "M9.75 12.0a2.25 2.25 0 1 0 4.5 0a2.25 2.25 0 1 0 -4.5 0":
     * start at the left edge, then two half-circle arcs. Each string becomes its own path.
     */
    val settings: ImageVector = icon(
        "settings",
        "M10.3 4.3h3.4l.6 2.1a6 6 0 0 1 1.4.8l2-.8 1.7 2.9-1.5 1.5a6.6 6.6 0 0 1 0 1.6l1.5 1.5-1.7 2.9-2-.8a6 6 0 0 1-1.4.8l-.6 2.1h-3.4l-.6-2.1a6 6 0 0 1-1.4-.8l-2 .8-1.7-2.9 1.5-1.5a6.6 6.6 0 0 1 0-1.6L3.9 9.3l1.7-2.9 2 .8a6 6 0 0 1 1.4-.8z",
        circle(12f, 12f, 2.25f),
    )

    // In-chat search magnifier.
    val chatSearch: ImageVector = icon(
        "chat-search",
        circle(10.5f, 10.5f, 6.5f),
        "m15.5 15.5 4.5 4.5",
    )

    // Thin line paperclip.
    val clip: ImageVector = icon(
        "clip",
        "M8.5 12.5v5a3.5 3.5 0 1 0 7 0V8.25a2.25 2.25 0 1 0-4.5 0v8a1 1 0 1 0 2 0v-6",
    )

    // Sticker glyph, stroked in its own grey tint.
    val sticker: ImageVector = tinted(
        "sticker",
        Color(0xFFA2A2A8),
        "M15.5 3H8a5 5 0 0 0-5 5v8a5 5 0 0 0 5 5h5l8-8V8a5 5 0 0 0-5.5-5z",
        "M13 21v-3a5 5 0 0 1 5-5h3",
        "M8.5 10h.01M14.5 10h.01",
    )

    // Search magnifier + mic + speaker icons.
    val search: ImageVector = icon("search", circle(11f, 11f, 6f), "m16 16 4 4")

    val mic: ImageVector = icon(
        "mic",
        "M12 15.5a3.5 3.5 0 0 0 3.5-3.5V7a3.5 3.5 0 1 0-7 0v5a3.5 3.5 0 0 0 3.5 3.5z",
        "M18 11.5a6 6 0 0 1-12 0",
        "M12 17.5V21",
        "M9.5 21h5",
    )

    val speaker: ImageVector = icon(
        "speaker",
        "M4.5 9.5h3.25L13 5.25v13.5L7.75 14.5H4.5a1.5 1.5 0 0 1-1.5-1.5v-2A1.5 1.5 0 0 1 4.5 9.5z",
        "M16.5 8.5a5 5 0 0 1 0 7",
        "M18.75 6.25a8.25 8.25 0 0 1 0 11.5",
    )

    // Composer send arrow — a solid fill, not a stroked line, on a 20px viewBox.
    val send: ImageVector = ImageVector.Builder("send", Dp(20f), Dp(20f), 20f, 20f)
        .addPath(
            PathParser().parsePathString(
                "M9 20V4.4L2.4 11 1 9.6 10 .6l9 9-1.4 1.4L11 4.4V20z",
            ).toNodes(),
            fill = SolidColor(Color(0xFFF1F1F2)),
        )
        .build()

    /**
     * Shared stroke tint; tinted lets an icon such as sticker pick its own colour.
     */
    private fun icon(name: String, vararg paths: String): ImageVector =
        tinted(name, stroke, *paths)

    private fun tinted(name: String, color: Color, vararg paths: String): ImageVector {
        // Default size equals the viewport, so one path unit draws as 1dp and the 1.7 stroke
        // scales with the icon.
        val b = ImageVector.Builder(name, Dp(24f), Dp(24f), 24f, 24f)
        // Paths draw in argument order, later ones over earlier ones.
        for (p in paths) {
            // Stroke only, no fill, so closed shapes like the gear render as outlines.
            b.addPath(
                PathParser().parsePathString(p).toNodes(),
                fill = null,
                stroke = SolidColor(color),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return b.build()
    }
}
