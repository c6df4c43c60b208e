/*
 * Holds a key request for kotlinx.serialization; ciphertext, nonce and sender_public_key may be
 * missing from decoded input and then become null.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class KeyRequestOut(
    val id: String,
    @SerialName("public_key") val publicKey: String,
    val status: String,
    val ciphertext: String? = null,
    val nonce: String? = null,
    @SerialName("sender_public_key") val senderPublicKey: String? = null,
)
