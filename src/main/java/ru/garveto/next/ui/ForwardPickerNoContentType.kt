/*
 * Content-type function that yields null for every item it gets.
 */
package ru.garveto.next.ui

internal object ForwardPickerNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
