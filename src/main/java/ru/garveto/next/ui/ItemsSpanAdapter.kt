/*
 * Turns a span function that takes a sticker into the index-based form a lazy grid span lambda
 * uses, passing the scope through unchanged.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import ru.garveto.next.media.StickerMeta

class ItemsSpanAdapter(
    private val span: (LazyGridItemSpanScope, StickerMeta) -> GridItemSpan,
    private val items: List<StickerMeta>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
