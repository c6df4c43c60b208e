package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties from base are broken by sortAt descending, so the newest row comes first.
 */
class PublishRowsThenByDescendingComparator<T>(private val base: Comparator<in T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val previous = base.compare(a, b); if (previous != 0) return previous; val keyA = (a as ConversationRow).sortAt; val keyB = (b as ConversationRow).sortAt; return compareValues(keyB, keyA) } }
