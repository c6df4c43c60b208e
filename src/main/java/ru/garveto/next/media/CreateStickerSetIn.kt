package ru.garveto.next.media

import kotlinx.serialization.Serializable

/** Body of POST stickers/sets: a new, empty set of the current user. */
@Serializable
data class CreateStickerSetIn(val title: String)
