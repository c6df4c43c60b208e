package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * The key is inverted isSaved, and false sorts before true, so saved conversations come first.
 */
class PublishRowsCompareByComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { val keyA = !(a as ConversationRow).conversation.isSaved; val keyB = !(b as ConversationRow).conversation.isSaved; return compareValues(keyA, keyB) } }
