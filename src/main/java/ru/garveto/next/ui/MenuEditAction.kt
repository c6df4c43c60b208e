/*
 * Binds one menu item and four states so invoking it runs onMenuEdit with them and returns its
 * result.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.chat.ChatItem

class MenuEditAction(
    val item: ChatItem,
    val editing: MutableState<ChatItem?>,
    val draft: MutableState<String>,
    val replyTo: MutableState<ChatItem?>,
    val menuFor: MutableState<ChatItem?>
) : () -> Any? {
    override fun invoke(): Any? {
        return onMenuEdit(item, editing, draft, replyTo, menuFor)
    }
}
