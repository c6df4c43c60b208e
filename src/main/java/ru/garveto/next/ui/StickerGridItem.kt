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
    // Keyed on ctx, onPick and meta, so the handler is rebuilt only when one changes.
    StickerCell(
        meta,
        remember(ctx, onPick, meta) { StickerPick(meta, ctx, onPick) }
    )
}
