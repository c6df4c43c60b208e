/*
 * Keeps the sign-in state: the bearer token and the E2E secret key in the vault, the signed-in
 * user as a JSON file, and the key status and device id in shared preferences. The user and the
 * key status are published as StateFlows. The API client reads the token through current, stores a
 * new one with replace and clears it with signedOut. restoreKey and acceptKeyFromDevice set the
 * key status and save its name, so the status survives a restart. logout clears everything except
 * the device id.
 */
package ru.garveto.next.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import ru.garveto.next.crypto.E2ECrypto

/**
 * Holds the session: the API token (kept in the [Vault]), the signed-in user
 * and the E2E secret key. Implements [Api.TokenSource] so the API client can
 * read the current bearer token and replace it.
 */
class Session(context: Context, private val vault: Vault, private val crypto: E2ECrypto) : Api.TokenSource {
    private val userFile = File(context.filesDir, "session-user.json")
    private val prefs = context.getSharedPreferences("next-session", Context.MODE_PRIVATE)

    /**
     * readUser runs during construction, so userFile must be declared above this line.
     */
    private val _user = MutableStateFlow<UserPublic?>(readUser())
    val user: StateFlow<UserPublic?> = _user.asStateFlow()

    /** Current E2E key status; null when signed out. */
    private val _keyState = MutableStateFlow(prefs.getString("keyState", null)?.let {
        // A saved name that no longer matches a KeyState gives null instead of throwing.
        runCatching { KeyState.valueOf(it) }.getOrNull()
    })
    val keyState: StateFlow<KeyState?> = _keyState.asStateFlow()

    /**
     * The token is stored as bytes and decoded with String(ByteArray), which uses the platform
     * default charset.
     */
    @Volatile private var token: String? = vault.get(TOKEN)?.let { String(it) }
    @Volatile var secretKey: ByteArray? = vault.get(SECRET_KEY)
        private set

    val deviceId: String =
        prefs.getString("deviceId", null) ?: ("next-" + UUID.randomUUID().toString()).also {
            prefs.edit().putString("deviceId", it).apply()
        }

    /**
     * replace sets both the token and the user, and signedOut clears both.
     */
    val signedIn get() = token != null && _user.value != null
    val myPublicKey: String? get() = secretKey?.let { E2ECrypto.b64(crypto.publicKeyFor(it)) }

    // --- Api.TokenSource ---
    override fun current(): String? = token

    override fun replace(response: TokenResponse) {
        token = response.accessToken
        vault.put(TOKEN, response.accessToken.toByteArray())
        setUser(response.user)
    }

    override fun signedOut() {
        token = null
        vault.remove(TOKEN)
        _user.value = null
        userFile.delete()
    }

    fun setUser(user: UserPublic) {
        _user.value = user
        userFile.writeText(appJson.encodeToString(user))
    }

    /**
     * Decrypt the password-protected key [backup] and check it against [user]'s
     * public key, reporting the resulting [KeyState]. Any state other than
     * READY clears the stored secret key.
     */
    fun restoreKey(user: UserPublic, backup: E2EBackupResponse?, password: String): KeyState {
        // A missing or blank account key gives NO_ACCOUNT_KEY before the backup is looked at.
        val accountKey = user.e2ePublicKey?.trim().orEmpty()
        val result = if (accountKey.isEmpty()) {
            KeyState.NO_ACCOUNT_KEY
        } else if (backup == null || !backup.exists || backup.encryptedSecretKey.isNullOrBlank()) {
            KeyState.NO_BACKUP
        } else {
            // Any exception from decryption becomes null and is reported as WRONG_PASSWORD.
            val secret = runCatching {
                crypto.decryptBackup(
                    E2ECrypto.BackupPayload(
                        encryptedSecretKey = backup.encryptedSecretKey,
                        nonce = backup.nonce.orEmpty(),
                        salt = backup.salt.orEmpty(),
                        publicKey = backup.publicKey.orEmpty(),
                        kdf = backup.kdf ?: "PBKDF2-SHA256",
                        kdfIterations = backup.kdfIterations ?: 250_000,
                    ),
                    password,
                )
            }.getOrNull()
            when {
                // A decrypted secret must be exactly 32 bytes; a 31-byte result is still
                // WRONG_PASSWORD.
                secret == null || secret.size != 32 -> KeyState.WRONG_PASSWORD
                // The public key derived from the secret is base64-encoded and compared with the
                // trimmed account key.
                E2ECrypto.b64(crypto.publicKeyFor(secret)) != accountKey -> KeyState.KEY_MISMATCH
                else -> {
                    secretKey = secret
                    vault.put(SECRET_KEY, secret)
                    KeyState.READY
                }
            }
        }
        // NO_ACCOUNT_KEY, NO_BACKUP, WRONG_PASSWORD and KEY_MISMATCH all drop any previously held
        // secret.
        if (result != KeyState.READY) {
            secretKey = null
            vault.remove(SECRET_KEY)
        }
        _keyState.value = result
        prefs.edit().putString("keyState", result.name).apply()
        return result
    }

    /** Adopt a secret transferred from another device. True if it matches the account key. */
    fun acceptKeyFromDevice(secret: ByteArray): Boolean {
        val accountKey = _user.value?.e2ePublicKey?.trim().orEmpty()
        // A rejected secret leaves the current key and key status unchanged.
        if (accountKey.isEmpty() || secret.size != 32 ||
            E2ECrypto.b64(crypto.publicKeyFor(secret)) != accountKey) {
            return false
        }
        secretKey = secret
        vault.put(SECRET_KEY, secret)
        _keyState.value = KeyState.READY
        prefs.edit().putString("keyState", KeyState.READY.name).apply()
        return true
    }

    /** Compare the locally held key with the authoritative account public key. */
    fun verifyKeyAgainst(user: UserPublic) {
        // With no local key, or with a null account key, nothing changes.
        val mine = myPublicKey ?: return
        if (user.e2ePublicKey != null && user.e2ePublicKey.trim() != mine) {
            secretKey = null
            vault.remove(SECRET_KEY)
            _keyState.value = KeyState.KEY_MISMATCH
            prefs.edit().putString("keyState", KeyState.KEY_MISMATCH.name).apply()
        }
    }

    fun logout() {
        token = null
        secretKey = null
        vault.remove(TOKEN)
        vault.remove(SECRET_KEY)
        userFile.delete()
        // deviceId stays in prefs, so the device keeps its id across logouts.
        prefs.edit().remove("keyState").apply()
        _user.value = null
        _keyState.value = null
    }

    /**
     * A missing, unreadable or malformed file gives a null user.
     */
    private fun readUser(): UserPublic? = runCatching {
        if (userFile.exists()) appJson.decodeFromString<UserPublic>(userFile.readText()) else null
    }.getOrNull()

    private companion object {
        const val TOKEN = "token"
        const val SECRET_KEY = "e2e-secret"
    }
}
