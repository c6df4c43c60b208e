/*
 * Takes pairs of (last visible index, total) and asks graph.chats for older history, using
 * loadingOlder as a busy flag.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import ru.garveto.next.AppGraph

// Page older history once the reported row comes within 60 rows of the loaded total.
internal class LoadOlderCollector(
  private val graph: AppGraph,
  private val conversationId: String,
  private val loadingOlder: MutableState<Boolean>,
) : FlowCollector<Pair<Int?, Int>> {
  override suspend fun emit(value: Pair<Int?, Int>) {
    val (lastVisible, total) = value
    // Nothing happens while no row is visible or the list is empty.
    if (lastVisible == null || total <= 0) return
    // With a total of 200, loading starts once lastVisible reaches 140.
    if (lastVisible < total - 60) return
    // The flag blocks a second load while one is running.
    if (loadingOlder.value || !graph.chats.canLoadOlder(conversationId)) return
    loadingOlder.value = true
    graph.chats.loadOlder(conversationId)
    loadingOlder.value = false
  }
}
