/*
 * Pairs a user with an optional read_at string, which decodes to null when the key is missing.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageReader(
    val user: UserPublic,
    @SerialName("read_at") val readAt: String? = null,
)
