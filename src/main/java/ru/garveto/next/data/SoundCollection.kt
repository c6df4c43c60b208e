/*
 * Serializable sound collection record; a missing item_count key decodes as an itemCount of zero.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoundCollection(
    val id: String,
    val name: String,
    @SerialName("item_count") val itemCount: Int = 0,
)
