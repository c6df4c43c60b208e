/*
 * Holds a message entry with its callbacks, flags and three Int values, and passes them all on to
 * messageEntryContent when called with a Composer.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.Composer
import ru.garveto.next.media.MediaStore

// Re-invokes the message entry composable with its captured arguments.
internal class MessageEntryContent(
    val msg: FeedEntry.Msg,
    val isGroup: Boolean,
    val enterElapsedMs: Long?,
    val store: MediaStore,
    val onOpenMedia: Function1<*, *>,
    val onRetry: Function0<*>,
    val onCancel: Function0<*>,
    val onMenu: Function0<*>,
    val onReply: Function0<*>,
    val onStickerPreview: Function1<*, *>,
    val highlighted: Boolean,
    val selected: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    override fun invoke(composer: Composer, force: Int): Any? {
        // The composer and force value come after all fifteen captured fields, in the order
        // messageEntryContent takes them; the Int fields go through unchanged.
        return messageEntryContent(
            msg, isGroup, enterElapsedMs, store, onOpenMedia, onRetry, onCancel, onMenu, onReply,
            onStickerPreview, highlighted, selected, changed, changed1, defaults, composer, force
        )
    }
}
