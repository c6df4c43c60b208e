package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Encoded with appJson, a null ciphertext or nonce is left out, while message_type is always sent.
 */
@Serializable
data class MessageCreate(
    val ciphertext: String?,
    val nonce: String?,
    @SerialName("message_type") val messageType: String = "text",
    val meta: JsonObject,
)
