/*
 * Holds one hint string and draws it as a padded, muted, 13 sp Text when invoked with a grid item
 * scope.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Текст в отдельной строке LazyGrid. */
internal class StickerHintText(private val text: String) {
  /**
   * The item scope argument is unused in the body; only the stored text shapes the output.
   */
  @Composable
  operator fun invoke(item: LazyGridItemScope) = Text(
    text = text,
    modifier = Modifier.padding(12.dp),
    color = Palette.muted,
    fontSize = 13.sp,
  )
}
