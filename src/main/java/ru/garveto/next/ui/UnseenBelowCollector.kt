package ru.garveto.next.ui

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

// Reset the unseen counter whenever the collected flag is true.
internal class UnseenBelowCollector(
  private val unseenBelow: MutableIntState,
) : FlowCollector<Boolean> {
  /**
   * False values are ignored, so this collector only ever clears the counter.
   */
  override suspend fun emit(value: Boolean) {
    if (value) unseenBelow.intValue = 0
  }
}
