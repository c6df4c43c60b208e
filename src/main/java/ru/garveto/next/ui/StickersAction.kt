package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerSetOut

/** Действие без аргументов из [ru.garveto.next.ui.PanelBody]. */
internal class StickersAction(
  private val scope: CoroutineScope,
  private val state: MutableState<String>,
  private val graph: AppGraph,
  private val state1: MutableState<Boolean>,
  private val columnScope: ColumnScope,
  private val state2: MutableState<List<StickerSetOut>?>,
  private val state3: MutableState<String?>,
) : () -> Unit {
  /**
   * The states go to stickersAction in constructor order: link, add row open, sets, error.
   */
  override fun invoke() = stickersAction(
    scope, state, graph, state1, columnScope, state2, state3,
  )
}
