/*
 * A function object that ignores its argument and always returns null.
 */
package ru.garveto.next.ui

object ItemsKeyDefaultB : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
