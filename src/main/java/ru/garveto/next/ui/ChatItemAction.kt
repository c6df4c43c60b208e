package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.chat.ChatItem

/**
 * Captures one ChatItem and four states; invoke takes no input and always passes that same item
 * on.
 */
class ChatItemAction(
    val item: ChatItem,
    val firstState: MutableState<ChatItem?>,
    val secondState: MutableState<String>,
    val thirdState: MutableState<ChatItem?>,
    val fourthState: MutableState<ChatItem?>
) : () -> Any? {
    override fun invoke(): Any? {
        return onChatItemAction(item, firstState, secondState, thirdState, fourthState)
    }
}
