package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Conversation id ascending is used only when base finds the rows equal.
 */
class ThenRowIdComparator(private val base: Comparator<in ConversationRow>) : Comparator<ConversationRow> { override fun compare(a: ConversationRow, b: ConversationRow): Int { val previous = base.compare(a, b); if (previous != 0) return previous; return compareValues(a.conversation.id, b.conversation.id) } }
