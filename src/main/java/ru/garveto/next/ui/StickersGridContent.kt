/*
 * Bundles everything the sticker grid needs into one function object over LazyGridScope. That
 * covers the recent and visible stickers, the pick callback, the coroutine scope, the API graph,
 * and the shared sets and error states.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.media.StickerSetOut

/** Контент LazyGrid в [ru.garveto.next.ui.PanelBody]. */
internal class StickersGridContent(
  private val recentShown: List<StickerMeta>,
  private val visible: List<Pair<StickerSetOut, List<StickerMeta>>>,
  private val recent: List<StickerMeta>,
  private val context: Context,
  private val onPick: (StickerMeta) -> Unit,
  private val scope: CoroutineScope,
  private val graph: AppGraph,
  private val columnScope: ColumnScope,
  private val sets: MutableState<List<StickerSetOut>?>,
  private val error: MutableState<String?>,
) : (LazyGridScope) -> Unit {
  /**
   * Forwards each stored value to stickersGridContent in constructor order, with the grid scope
   * last.
   */
  override fun invoke(grid: LazyGridScope) = stickersGridContent(
    recentShown, visible, recent, context, onPick, scope, graph, columnScope, sets, error, grid,
  )
}
