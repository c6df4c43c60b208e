/*
 * Models a conversation read from snake_case JSON, and derives from its kind whether it is direct
 * or saved, which member is the peer, and which title to show.
 */
package ru.garveto.next.data

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Conversation(
    val id: String,
    val kind: String, // "direct", "saved" or another conversation kind
    val title: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val members: List<UserPublic> = emptyList(),
    @SerialName("last_message_at") val lastMessageAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("unread_count") val unreadCount: Int = 0,
    @SerialName("my_last_read_message_id") val myLastReadMessageId: String? = null,
    @SerialName("peer_last_read_at") val peerLastReadAt: String? = null,
    @SerialName("owner_user_id") val ownerUserId: String? = null
) {
    val isDirect: Boolean get() = kind == "direct"
    val isSaved: Boolean get() = kind == "saved"

    /**
     * Gives the first member whose id differs from myId, and only in direct chats; an empty member
     * list yields null.
     */
    fun peer(myId: String): UserPublic? =
        if (isDirect) members.firstOrNull { it.id != myId } else null

    fun displayTitle(myId: String): String = when {
        isSaved -> {
            // A saved chat titled like "my debug space" falls back to the default title
            val t = title?.trim()
            // Lowercases, then strips whitespace, underscores and hyphens, so "My_Debug Space"
            // becomes "mydebugspace" and counts as not custom.
            val n = t?.lowercase(Locale.ROOT)?.replace(Regex("[\\s_-]+"), "")
            val custom = if (!t.isNullOrEmpty() && n != "mydebugspace") t else null
            custom ?: "Тайлер Дёрден"
        }
        // Prefers the peer's title, then the conversation's own title even if blank, then a fixed
        // default.
        isDirect -> peer(myId)?.title ?: (title ?: "Диалог")
        else -> title?.takeIf { it.isNotBlank() } ?: "Беседа"
    }
}
