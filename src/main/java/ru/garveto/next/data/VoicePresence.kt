package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Who is in a voice channel's room now: the voice_presence event payload and the answer of GET
 * voice-channels/{id}/presence. The list feeds the channel badges in the chat list.
 */
@Serializable
data class VoicePresence(
    @SerialName("conversation_id") val conversationId: String,
    val participants: List<UserPublic> = emptyList(),
)
