package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sound library and collections.
 *
 * - [items]            — the sounds of the current list
 * - [library]          — every sound in the library
 * - [collections]      — the account's collections
 * - [liveCollectionId] — id of the live collection, if any
 *
 * All fields are optional when parsing.
 */
@Serializable
data class SoundCatalog(
    val items: List<SoundItem> = emptyList(),
    @SerialName("library_items") val library: List<SoundItem> = emptyList(),
    val collections: List<SoundCollection> = emptyList(),
    /** Collections shared with this account. */
    @SerialName("shared_collections") val shared: List<SoundSharedCollection> = emptyList(),
    @SerialName("live_collection_id") val liveCollectionId: String? = null,
)
