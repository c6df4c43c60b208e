package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Conversation id ascending is used only when base finds the rows equal.
 */
class PublishRowsThenByComparator<T>(private val base: Comparator<in T>) : Comparator<T> { override fun compare(a: T, b: T): Int { val previous = base.compare(a, b); if (previous != 0) return previous; val keyA = (a as ConversationRow).conversation.id; val keyB = (b as ConversationRow).conversation.id; return compareValues(keyA, keyB) } }
