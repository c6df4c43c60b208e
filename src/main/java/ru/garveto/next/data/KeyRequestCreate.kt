package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Тело запроса на создание key-request: публичный ключ и метка устройства. */
@Serializable
internal data class KeyRequestCreate(
    @SerialName("public_key") val publicKey: String,
    @SerialName("device_label") val deviceLabel: String,
)
