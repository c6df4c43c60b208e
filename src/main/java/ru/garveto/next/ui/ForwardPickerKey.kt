/*
 * Turns a key function over conversation rows into one over list indices, reading the row at each
 * index from the filtered list.
 */
package ru.garveto.next.ui

import ru.garveto.next.chat.ConversationRow

internal class ForwardPickerKey(
    private val key: Function1<Any?, Any?>,
    private val filtered: List<ConversationRow>
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return invoke((value as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return key.invoke(filtered.get(index))
    }
}
