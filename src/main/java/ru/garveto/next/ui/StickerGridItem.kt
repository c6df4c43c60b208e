/*
 * Two composables render the sticker cell at a given index of a lazy grid, each wrapping its click
 * handler in remember.
 */
package ru.garveto.next.ui

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import ru.garveto.next.media.StickerMeta

@Composable
fun LazyGridItemScope.StickerGridItem(
    index: Int,
    items: List<StickerMeta>,
    ctx: Context,
    onPick: (StickerMeta) -> Unit,
) {
    val meta = items[index]
    // The handler is rebuilt only when ctx, onPick or meta changes between recompositions.
    StickerCell(
        meta,
        remember(ctx, onPick, meta) { StickerPickAction(meta, ctx, onPick) }
    )
}

/**
 * Элемент ленивой сетки: ячейка стикера. Тап вызывает [onClose] и передаёт стикер в [onPick].
 */
@Composable
fun StickerGridItem(
    scope: LazyGridItemScope,
    index: Int,
    items: List<StickerMeta>,
    onClose: () -> Unit,
    onPick: (StickerMeta) -> Unit,
) {
    val s = items[index]
    // Runs onClose before onPick; a new lambda is made only when onClose, onPick or s changes.
    val onClick = remember(onClose, onPick, s) { { onClose(); onPick(s) } }
    StickerCell(s, onClick)
}
