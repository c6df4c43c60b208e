package ru.garveto.next.chat

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * The key is inverted isSaved, and false sorts before true, so saved conversations come first.
 */
class SavedRowsFirstComparator : Comparator<ConversationRow> { override fun compare(a: ConversationRow, b: ConversationRow): Int { return compareValues(!a.conversation.isSaved, !b.conversation.isSaved) } }
