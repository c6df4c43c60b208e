/*
 * Models an encrypted secret key record with its nonce, salt, public key and key-derivation
 * settings.
 */
package ru.garveto.next.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON fields decode to exists true and null values.
 */
@Serializable
data class E2EBackupResponse(
    val exists: Boolean = true,
    @SerialName("encrypted_secret_key")
    val encryptedSecretKey: String? = null,
    val nonce: String? = null,
    val salt: String? = null,
    @SerialName("public_key")
    val publicKey: String? = null,
    val kdf: String? = null,
    @SerialName("kdf_iterations")
    val kdfIterations: Int? = null,
)
