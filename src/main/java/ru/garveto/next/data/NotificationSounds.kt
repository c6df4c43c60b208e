/*
 * Serializable settings pairing a list of ringtone presets with the id of the active one.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to an empty preset list and a null active id.
 */
@Serializable
data class NotificationSounds(
    @SerialName("ringtone_presets")
    val ringtonePresets: List<SoundPreset> = emptyList(),
    @SerialName("active_ringtone_preset_id")
    val activeRingtonePresetId: String? = null,
)
