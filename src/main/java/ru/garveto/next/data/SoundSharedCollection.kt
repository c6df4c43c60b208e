/*
 * Serializable titled collection of SoundItem entries, credited to a publisher.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The publisher field is read from the publisher_name key, and a missing publisher or items key
 * decodes as empty.
 */
@Serializable
data class SoundSharedCollection(
    val id: String,
    val title: String,
    @SerialName("publisher_name") val publisherName: String = "",
    val items: List<SoundItem> = emptyList()
)
