/*
 * Turns a content-type function over conversation rows into one over list indices by looking the
 * row up in the filtered list.
 */
package ru.garveto.next.ui

import ru.garveto.next.chat.ConversationRow

internal class ForwardPickerContentType(
    private val contentType: Function1<Any?, Any?>,
    private val filtered: List<ConversationRow>
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        return invoke((value as Number).toInt())
    }

    fun invoke(index: Int): Any? {
        return contentType.invoke(filtered.get(index))
    }
}
