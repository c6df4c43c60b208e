/*
 * One chat message that kotlinx.serialization reads from and writes to JSON, with SerialName
 * mapping the snake_case keys to these properties.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only id, conversationId and createdAt must appear in the input; sender, ciphertext and nonce
 * default to null, messageType to "text", and meta to an empty object.
 */
@Serializable
data class Message(
    val id: String,
    @SerialName("conversation_id")
    val conversationId: String,
    val sender: UserPublic? = null,
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("message_type")
    val messageType: String = "text",
    val meta: JsonObject = JsonObject(emptyMap()),
    @SerialName("created_at")
    val createdAt: String,
)
