package ru.garveto.next.chat

/**
 * Size of one history page, in items.
 */
private const val HISTORY_PAGE = 100
