/*
 * Maps a grid index to the key of items[index]; an index outside items throws.
 */
package ru.garveto.next.ui

import ru.garveto.next.media.StickerMeta

class ItemsKeyAdapter(
    private val key: (StickerMeta) -> Any,
    private val items: List<StickerMeta>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
