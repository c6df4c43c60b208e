package ru.garveto.next.data

import kotlinx.serialization.Serializable

/** A bot of the current user, as listed by GET bots. */
@Serializable
data class BotOut(val id: String, val name: String = "", val username: String = "")

/** POST bots: the new bot and its token (shown once). */
@Serializable
data class BotCreated(val token: String)

/** POST bots/{id}/rotate-token: the new token. */
@Serializable
data class BotToken(val token: String)
