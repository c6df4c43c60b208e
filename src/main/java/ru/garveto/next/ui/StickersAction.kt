package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerSetOut

/** Действие без аргументов из [ru.garveto.next.ui.PanelBody]. */
internal class StickersAction(
  private val scope: CoroutineScope,
  private val link: MutableState<String>,
  private val graph: AppGraph,
  private val addOpen: MutableState<Boolean>,
  private val columnScope: ColumnScope,
  private val sets: MutableState<List<StickerSetOut>?>,
  private val error: MutableState<String?>,
) : () -> Unit {
  /**
   * The states go to stickersAction in constructor order: link, add row open, sets, error.
   */
  override fun invoke() = stickersAction(
    scope, link, graph, addOpen, columnScope, sets, error,
  )
}
