/*
 * Draws a sticker set's header in the grid and attaches a remove action. The action launches a
 * coroutine that deletes the set through the API, then reloads the list or stores an error.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerSetOut

/** Заголовок набора; его действие убирает набор и перезагружает список. */
internal class StickerSetItem(
  private val set: StickerSetOut,
  private val scope: CoroutineScope,
  private val graph: AppGraph,
  private val columnScope: ColumnScope,
  private val sets: MutableState<List<StickerSetOut>?>,
  private val error: MutableState<String?>,
) {
  @Composable
  operator fun invoke(item: LazyGridItemScope) {
    val title = set.title
    // Remembered with scope, graph, set and columnScope as keys, so the lambda is rebuilt when any
    // of them changes. Sets and error are not keys, so the lambda keeps the state objects it first
    // captured.
    val onRemove: () -> Unit = remember(scope, graph, set, columnScope) {
      {
        scope.launch {
          // A failed removal never reloads the list; it sets only the fixed message, whatever was
          // thrown.
          runCatching { graph.api.removeStickerSet(set.id) }
            .onSuccess { panelBodyReload(columnScope, graph, sets, error) }
            .onFailure { panelBodySetError(error, "Не удалось убрать набор") }
        }
      }
    }
    SectionHead(title, onRemove)
  }
}
