/*
 * Orders map entries by their Long value, largest first; keys are ignored.
 */
package ru.garveto.next.ui

import java.util.Comparator

internal class DescendingValueComparator : Comparator<Map.Entry<*, Long>> {
    override fun compare(a: Map.Entry<*, Long>, b: Map.Entry<*, Long>): Int =
        b.value.compareTo(a.value)
}
