/*
 * Sorts map entries by descending Long value; keys never affect the order.
 */
package ru.garveto.next.ui

import java.util.Comparator

internal class EntryValueDescendingComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int =
        b.value.compareTo(a.value)
}
