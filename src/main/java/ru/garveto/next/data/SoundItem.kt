/*
 * Holds one sound entry as a serializable value: its key and label, optional library and upload
 * details, the collections it belongs to, and a builtin flag.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only key and label have no defaults, so decoding fails if either is absent; the other fields
 * fall back to null, empty or false.
 */
@Serializable
data class SoundItem(
    val key: String,
    val label: String,
    @SerialName("library_key") val libraryKey: String? = null,
    @SerialName("uploader_display_name") val uploaderName: String? = null,
    @SerialName("original_name") val originalName: String? = null,
    @SerialName("size_bytes") val sizeBytes: Long? = null,
    @SerialName("collection_ids") val collectionIds: List<String> = emptyList(),
    val builtin: Boolean = false,
)
