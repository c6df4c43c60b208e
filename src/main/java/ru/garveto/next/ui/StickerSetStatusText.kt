/*
 * Shows one status line under a set: a loading message while its status is importing, and a
 * failure message otherwise.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garveto.next.media.StickerSetOut

/** Строка статуса набора: идёт загрузка или ошибка. */
internal class StickerSetStatusText(private val set: StickerSetOut) {
  @Composable
  operator fun invoke(item: LazyGridItemScope) = Text(
    text = when {
      // Only the exact string importing means loading; with 12 stickers already present the text
      // ends in 12. Any other status shows the failure text, with a generic word when error is
      // null.
      set.status == "importing" -> "Загружаю набор… ${set.stickers.size}"
      else -> "Не удалось загрузить: ${set.error ?: "ошибка"}"
    },
    modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    color = Palette.muted,
    fontSize = 12.sp,
  )
}
