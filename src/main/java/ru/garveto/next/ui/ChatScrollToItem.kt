/*
 * Suspends while animating listState to the item at index.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun chatScrollToItem(
  listState: LazyListState,
  index: Int,
) {
  listState.animateScrollToItem(index)
}
