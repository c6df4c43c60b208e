/*
 * Adds or removes a sticker set through the API in one call, then clears busy.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerSetOut

/** Добавить/удалить набор в один тап. */
internal suspend fun toggleStickerSet(
    stickerSet: StickerSetOut,
    graph: AppGraph,
    state: MutableState<StickerSetOut>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Removal copies the set with mine set to false; adding uses the set the API returns.
        if (stickerSet.mine) { graph.api.removeStickerSet(stickerSet.id); stickerSet.copy(mine = false) }
        else graph.api.addStickerSet(stickerSet.id)
    }.onSuccess { updated -> state.value = updated }
    // Cleared even on failure, in which case state keeps its old value.
    busy.value = false
}
