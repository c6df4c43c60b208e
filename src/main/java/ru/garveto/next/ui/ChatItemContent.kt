package ru.garveto.next.ui

import androidx.compose.runtime.Composer
import ru.garveto.next.chat.ChatItem

// Re-invokes the chat item composable with its captured arguments.
class ChatItemContent(
    val flag: Boolean,
    val item: ChatItem,
    val secondFlag: Boolean,
    val onFirstAction: Function0<*>,
    val onSecondAction: Function0<*>,
    val onThirdAction: Function0<*>,
    val onFourthAction: Function0<*>,
    val onValue: Function1<*, *>,
    val onFifthAction: Function0<*>,
    val onSixthAction: Function0<*>,
    val onSeventhAction: Function0<*>,
    val content: Function2<*, *, *>,
    val onEighthAction: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer, Int) -> Any? {
    /**
     * Sixteen captured values pass in constructor order, then composer and force; eight are
     * Function0, so a swapped pair compiles but wires the wrong action.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return chatItemContent(
            flag, item, secondFlag, onFirstAction, onSecondAction, onThirdAction, onFourthAction, onValue,
            onFifthAction, onSixthAction, onSeventhAction, content, onEighthAction, changed, changed1, defaults,
            composer, force
        )
    }
}
