package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Ascending by createdAt, oldest first; a stable sort keeps ties in input order.
 */
class ChatItemTimeComparator : Comparator<ChatItem> { override fun compare(a: ChatItem, b: ChatItem): Int { return compareValues(a.createdAt, b.createdAt) } }
