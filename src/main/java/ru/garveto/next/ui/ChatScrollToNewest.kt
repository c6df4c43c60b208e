/*
 * Suspends while animating the list back to index 0.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun chatScrollToNewest(listState: LazyListState) {
  listState.animateScrollToItem(0)
}
