/*
 * Removes the checked sound keys in one request, then leaves selection mode and reloads the
 * catalog so the list matches the server. State is passed in as MutableState holders, and busy is
 * cleared only at the end.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.SoundCatalog
import ru.garveto.next.data.SoundCollection

/**
 * Убирает отмеченные звуки из открытого списка (набора или общей панели одним запросом) и
 * перезагружает его. Ошибку показываем тостом.
 */
internal suspend fun removeSelectedSounds(
    collection: SoundCollection?,
    graph: AppGraph,
    conversationId: String,
    keys: List<String>,
    context: Context,
    selected: MutableState<Set<String>>,
    selecting: MutableState<Boolean>,
    catalog: MutableState<SoundCatalog>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // A null collection means the shared panel is open; otherwise the collection's id picks
        // which set loses the keys.
        if (collection != null) graph.api.removeCollectionSounds(conversationId, collection.id, keys)
        else graph.api.removePanelSounds(conversationId, keys)
    }.onFailure { toast(context, it.message ?: "Не удалось убрать") }
    // Selection is reset even after a failure, so the user starts over against the reloaded list.
    selected.value = emptySet()
    selecting.value = false
    reload(graph, conversationId, catalog, error)
    // busy goes false only after reload returns, so it spans both the removal and the reload.
    busy.value = false
}
