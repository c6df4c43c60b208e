package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by createdAt, oldest first; a stable sort keeps ties in input order.
 */
class PublishFeedSortedByComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { val keyA = (a as ChatItem).createdAt; val keyB = (b as ChatItem).createdAt; return compareValues(keyA, keyB) } }
