package ru.garveto.next.ui

import androidx.compose.runtime.Composer
import ru.garveto.next.media.MediaStore

// Re-invokes the message entry composable with its captured arguments.
internal class MessageEntryContent(
    val msg: FeedEntry.Msg,
    val flag: Boolean,
    val reference: Long?,
    val store: MediaStore,
    val onValue: Function1<*, *>,
    val onFirstAction: Function0<*>,
    val onSecondAction: Function0<*>,
    val onThirdAction: Function0<*>,
    val onFourthAction: Function0<*>,
    val onOtherValue: Function1<*, *>,
    val secondFlag: Boolean,
    val thirdFlag: Boolean,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    /**
     * Arguments go through in constructor order, with composer and force appended; several fields
     * share a type, so a reordered pair still compiles but is misrouted.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return messageEntryContent(
            msg, flag, reference, store, onValue, onFirstAction, onSecondAction, onThirdAction, onFourthAction,
            onOtherValue, secondFlag, thirdFlag, changed, changed1, defaults, composer, force
        )
    }
}
