package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues
import ru.garveto.next.data.Message

/**
 * Orders messages ascending by parsed createdAt; a non-Message argument throws ClassCastException.
 */
class MergeIntoSortByComparator<T> : Comparator<T> { override fun compare(a: T, b: T): Int { val keyA = ChatRepository.parseTime((a as Message).createdAt); val keyB = ChatRepository.parseTime((b as Message).createdAt); return compareValues(keyA, keyB) } }
