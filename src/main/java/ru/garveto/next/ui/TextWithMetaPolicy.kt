/*
 * Lays out a text slot and a meta slot. Both are measured without a minimum width, then the meta
 * goes beside a single-line text when it fits, or on its own row right-aligned below.
 */
package ru.garveto.next.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Ставит мету в одну строку с текстом, если помещается по ширине и текст
 * однострочный; иначе — под текстом, прижатой к правому краю.
 */
internal object TextWithMetaPolicy : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val textSlots = measurables[0]
        val metaSlots = measurables[1]
        val gap = 10.dp.roundToPx()
        // Dropping minWidth lets each child take its natural width, so the fit check compares real
        // widths.
        val intrinsic = constraints.copy(minWidth = 0)
        val meta = metaSlots.first().measure(intrinsic)
        val text = textSlots.first().measure(intrinsic)
        // Example: maxWidth 300, text 200, gap 10, meta 80 gives 290, which fits if the text is no
        // taller than 23dp, treated as one line.
        if (text.width + gap + meta.width <= constraints.maxWidth && text.height <= 23.dp.roundToPx()) {
            val height = maxOf(text.height, meta.height)
            return layout(text.width + gap + meta.width, height) {
                text.place(0, 0)
                meta.place(text.width + gap, height - meta.height)
            }
        }
        val width = maxOf(text.width, meta.width)
        return layout(width, text.height + meta.height) {
            text.place(0, 0)
            meta.place(width - meta.width, text.height)
        }
    }
}
