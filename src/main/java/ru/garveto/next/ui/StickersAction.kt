package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph

/** Действие без аргументов из [ru.garveto.next.ui.PanelBody]. */
internal class StickersAction(
  private val scope: CoroutineScope,
  private val state: MutableState<*>,
  private val graph: AppGraph,
  private val state1: MutableState<*>,
  private val columnScope: ColumnScope,
  private val state2: MutableState<*>,
  private val state3: MutableState<*>,
) : () -> Unit {
  /**
   * The four states are untyped, so swapping two of them still compiles but hands stickersAction
   * the wrong state.
   */
  override fun invoke() = stickersAction(
    scope, state, graph, state1, columnScope, state2, state3,
  )
}
