/*
 * Sends the entered value to the API's sticker set import. On success it passes an empty link,
 * closes the import row and reloads the sets. On failure it stores an error message.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.media.StickerSetOut

/** Импорт набора, затем перезагрузка списка. */
internal suspend fun panelBodyImport(
  scope: ColumnScope,
  graph: AppGraph,
  value: String,
  link: MutableState<String>,
  importOpen: MutableState<Boolean>,
  sets: MutableState<List<StickerSetOut>?>,
  error: MutableState<String?>,
) {
  // If the thrown value is not an ApiException, or its message is null, the fixed fallback text is
  // stored instead.
  runCatching { graph.api.importStickerSet(value) }
    .onSuccess {
      panelBodySetLink(link, "")
      panelBodySetImportOpen(importOpen, false)
      panelBodyReload(scope, graph, sets, error)
    }
    .onFailure { panelBodySetError(error, (it as? ApiException)?.message ?: "Не удалось добавить набор") }
}
