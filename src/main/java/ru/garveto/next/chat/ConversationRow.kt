package ru.garveto.next.chat

import java.time.Instant
import ru.garveto.next.data.Conversation

/** Строка списка бесед. */
data class ConversationRow(
    val conversation: Conversation,
    val title: String,
    val avatarUrl: String?,
    val preview: String,
    val previewMine: Boolean,
    val sortAt: Instant,
    val online: Boolean,
    val typing: Boolean,
)
