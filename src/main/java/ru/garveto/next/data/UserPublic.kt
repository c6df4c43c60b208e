/*
 * Models a user's public profile as decoded from JSON, with snake_case keys mapped to Kotlin
 * properties. Two computed getters build a display name and a lowercase seed string from the
 * stored fields.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and username are required, so JSON without the other keys still decodes. Both getters
 * recompute on each access. Example for placeholderSeed: id "42", username " Bob", other fields
 * null, title " Bob", result "42|bob|bob".
 */
@Serializable
data class UserPublic(
    val id: String,
    val username: String,
    @SerialName("e2e_public_key") val e2ePublicKey: String? = null,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("is_bot") val isBot: Boolean = false,
    val email: String? = null,
    @SerialName("public_slug") val publicSlug: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    val online: Boolean = false,
    @SerialName("status_text") val statusText: String? = null,
    val bio: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("contact_email") val contactEmail: String? = null,
    @SerialName("contact_city") val contactCity: String? = null,
    @SerialName("contact_website") val contactWebsite: String? = null,
) {
    /** Имя для UI: display_name → username. */
    val title: String get() = displayName?.takeIf { it.isNotBlank() } ?: username

    /** Непустые нормализованные поля через "|", иначе title в нижнем регистре. */
    val placeholderSeed: String
        get() = listOf(id, username, email, publicSlug, title)
            .map { it.orEmpty().trim().lowercase() }
            .filter { it.isNotEmpty() }
            .joinToString("|")
            .ifEmpty { title.lowercase() }
}
