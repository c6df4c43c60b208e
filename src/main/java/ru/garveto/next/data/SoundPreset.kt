/*
 * Serializable named preset wrapping one SoundFile; active defaults to false when the field is
 * absent.
 */
package ru.garveto.next.data

import kotlinx.serialization.Serializable

@Serializable
data class SoundPreset(
    val id: String,
    val name: String,
    val active: Boolean = false,
    val sound: SoundFile
)
