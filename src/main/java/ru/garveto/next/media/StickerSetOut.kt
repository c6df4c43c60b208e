/*
 * Carries one sticker set as a serializable record, with its stickers and status.
 */
package ru.garveto.next.media

import kotlinx.serialization.Serializable

/**
 * When decoded, a missing error, stickers or mine field falls back to null, an empty list or
 * false.
 */
@Serializable
data class StickerSetOut(
    val id: String,
    val name: String,
    val title: String,
    val status: String,
    val error: String? = null,
    val stickers: List<StickerMeta> = emptyList(),
    val mine: Boolean = false,
)
