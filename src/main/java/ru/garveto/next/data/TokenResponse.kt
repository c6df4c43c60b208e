package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Answer of auth/login and auth/refresh: the bearer token and the signed-in user.
 */
@Serializable
data class TokenResponse(
    @SerialName("access_token") val accessToken: String,
    val user: UserPublic,
)
