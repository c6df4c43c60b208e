/*
 * Serializable label and download_url pair; either key, if absent, decodes to an empty string.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoundFile(
    val label: String = "",
    @SerialName("download_url") val downloadUrl: String = "",
)
