package ru.garveto.next.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.garveto.next.media.StickerMeta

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
    // Keyed on the sticker too, so a reused cell never picks a stale sticker; onClose always runs
    // before onPick.
    val onClick = remember(onClose, onPick, s) { { onClose(); onPick(s) } }
    StickerCell(s, onClick)
}
