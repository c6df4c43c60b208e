package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues
import ru.garveto.next.data.Message

/**
 * Orders messages ascending by parsed createdAt.
 */
class MessageTimeComparator : Comparator<Message> { override fun compare(a: Message, b: Message): Int { return compareValues(ChatRepository.parseTime(a.createdAt), ChatRepository.parseTime(b.createdAt)) } }
