package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are required; a missing key fails decoding. Only bio and email keep their property
 * names as JSON keys.
 */
@Serializable
// Данные для обновления профиля пользователя.
// Даёт поля имени, статуса, биографии, электронной почты и контактной информации.
data class ProfileUpdate(
    @SerialName("display_name")
    val displayName: String,
    @SerialName("status_text")
    val statusText: String,
    val bio: String,
    val email: String,
    @SerialName("contact_phone")
    val contactPhone: String,
    @SerialName("contact_email")
    val contactEmail: String,
    @SerialName("contact_city")
    val contactCity: String,
    @SerialName("contact_website")
    val contactWebsite: String,
)
