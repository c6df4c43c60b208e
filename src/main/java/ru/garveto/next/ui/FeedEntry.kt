package ru.garveto.next.ui

import java.time.LocalDate

import ru.garveto.next.chat.ChatItem

/** Either a day boundary or a message in one flat list. */
internal sealed interface FeedEntry {
    /**
     * The d: and m: prefixes keep day and message keys distinct within one list.
     */
    val key: String

    data class Day(val day: LocalDate) : FeedEntry { override val key: String get() = "d:$day" }

    data class Msg(
        val item: ChatItem,
        val motionKey: String,
        val firstOfGroup: Boolean,
        val lastOfGroup: Boolean,
    ) : FeedEntry {
        override val key: String get() = "m:$motionKey"
    }
}
