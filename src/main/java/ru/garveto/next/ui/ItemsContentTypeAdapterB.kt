/*
 * Turns a per-sticker content-type function into an index-based one by reading items[index] first.
 */
package ru.garveto.next.ui

import ru.garveto.next.media.StickerMeta

class ItemsContentTypeAdapterB(
    private val contentType: (StickerMeta) -> Any?,
    private val items: List<StickerMeta>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
