/*
 * Holds one user entry decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * properties and using defaults when optional keys are absent.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteCandidate(
    val id: String,
    val username: String = "",
    @SerialName("display_name")
    val displayName: String? = null,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    val online: Boolean = false,
    @SerialName("currently_joined")
    val currentlyJoined: Boolean = false,
    @SerialName("previously_joined")
    val previouslyJoined: Boolean = false,
) {
    /**
     * A null or blank displayName falls back to username, so a displayName of "  " yields
     * username.
     */
    val title: String get() = displayName?.takeIf { it.isNotBlank() } ?: username
}
