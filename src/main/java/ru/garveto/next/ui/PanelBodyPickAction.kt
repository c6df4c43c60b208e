/*
 * Wraps one sticker, a context and a pick callback into a no-argument function object that
 * forwards all three to panelBodyPick.
 */
package ru.garveto.next.ui

import android.content.Context
import ru.garveto.next.media.StickerMeta

/** Выбор стикера. */
internal class PanelBodyPickAction(
  private val meta: StickerMeta,
  private val context: Context,
  private val onPick: (StickerMeta) -> Unit,
) : () -> Unit {
  override fun invoke() = panelBodyPick(context, onPick, meta)
}
