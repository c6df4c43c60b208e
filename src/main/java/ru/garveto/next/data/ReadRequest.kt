package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The message_id value is nullable, so a request may carry no message identifier.
 */
@Serializable
// Запрос на отметку сообщений как прочитанных.
// Содержит идентификатор сообщения.
data class ReadRequest(
    @SerialName("message_id")
    val messageId: String?,
)
