package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ties from base are broken by sortAt descending, so the newest row comes first.
 */
class ThenNewestRowComparator(private val base: Comparator<in ConversationRow>) : Comparator<ConversationRow> { override fun compare(a: ConversationRow, b: ConversationRow): Int { val previous = base.compare(a, b); if (previous != 0) return previous; return compareValues(b.sortAt, a.sortAt) } }
