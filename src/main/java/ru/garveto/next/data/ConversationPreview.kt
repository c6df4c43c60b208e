package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Превью диалога: id чата + несколько последних сообщений.
 */
@Serializable
data class ConversationPreview(
    @SerialName("conversation_id") val conversationId: String,
    val messages: List<Message> = emptyList(),
)
