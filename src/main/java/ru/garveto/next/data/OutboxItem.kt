/*
 * Serializable record bundling a message body with its plain text and attachments.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable

/**
 * Defaults: not failed, no error, no attachments.
 */
@Serializable
data class OutboxItem(
    val clientMessageId: String,
    val conversationId: String,
    val createdAt: String,
    val body: MessageCreate,
    val plainText: String,
    val failed: Boolean = false,
    val error: String? = null,
    val attachments: List<OutboxAttachment> = emptyList(),
)
