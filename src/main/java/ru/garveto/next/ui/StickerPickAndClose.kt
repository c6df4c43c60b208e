/*
 * A reusable click handler that runs onClose, then passes its sticker st to onPick.
 */
package ru.garveto.next.ui

import ru.garveto.next.media.StickerMeta

class StickerPickAndClose(
    private val onClose: () -> Unit,
    private val onPick: (StickerMeta) -> Unit,
    private val st: StickerMeta,
) : () -> Unit {
    override fun invoke() {
        onClose()
        onPick(st)
    }
}
