package ru.garveto.next.crypto

import com.goterl.lazysodium.LazySodiumAndroid
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.GeneralSecurityException
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * E2E primitives on libsodium (through lazysodium): X25519 keys, crypto_box for per-device
 * envelopes and key transfer, secretbox (XSalsa20-Poly1305) for texts and files.
 *
 * A direct-chat message has a random message key K: ciphertext = secretbox(text, nonce, K), and K
 * travels in meta as one crypto_box envelope per target public key (the peer's and the sender's
 * own), boxed with the sender's secret key. Attachments of that message are sealed with K too.
 * Saved-chat messages and files use [savedKey]. Byte arrays in, byte arrays out; base64 only in
 * [b64]/[unb64] and in the meta strings.
 */
class E2ECrypto(private val lazySodium: LazySodiumAndroid) {

    private val na get() = lazySodium.sodium

    /** The password backup of the account secret key, as GET users/me/e2e-backup gives it. */
    data class BackupPayload(
        val encryptedSecretKey: String,
        val nonce: String,
        val salt: String,
        val publicKey: String,
        val kdf: String,
        val kdfIterations: Int,
    )

    /** The message key boxed for one target public key (all fields base64). */
    data class DeviceEnvelope(val targetPublicKey: String, val nonce: String, val ciphertext: String)

    /** The e2e_* keys of a message's (or an attachment's) meta. */
    data class EnvelopeMeta(
        val envelopes: List<DeviceEnvelope>,
        val senderPublicKey: String,
        val peerPublicKey: String?,
        val mode: String = "known-device-v1",
    ) {
        /** The meta keys MessageText.envelopeMeta reads back; merge them into the message meta. */
        fun toJson(): JsonObject = buildJsonObject {
            put("e2e_sender_public_key", senderPublicKey)
            if (peerPublicKey != null) put("e2e_peer_public_key", peerPublicKey)
            put("e2e_envelope_mode", mode)
            put("e2e_device_envelopes", JsonArray(envelopes.map {
                buildJsonObject {
                    put("target_public_key", it.targetPublicKey)
                    put("nonce", it.nonce)
                    put("ciphertext", it.ciphertext)
                }
            }))
        }
    }

    /**
     * A sealed text: [ciphertext] and [nonce] (base64) go into MessageCreate, [meta] (direct chats
     * only) into its meta via [EnvelopeMeta.toJson]; [key] is the key it was sealed with, for
     * [sealFile] of the same message's attachments.
     */
    class Sealed(val ciphertext: String, val nonce: String, val key: ByteArray, val meta: EnvelopeMeta?)

    /** n random bytes (randombytes_buf). */
    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { na.randombytes_buf(it, n) }

    /** X25519 public key of a 32-byte secret key (crypto_scalarmult_base). */
    fun publicKeyFor(secret: ByteArray): ByteArray {
        require(secret.size == KEY) { "secret key size" }
        return ByteArray(KEY).also { check(na.crypto_scalarmult_base(it, secret) == 0) }
    }

    /** crypto_box_beforenm(peerPublic, secretKey); throws on bad keys. */
    fun sharedKey(peerPublic: ByteArray, secretKey: ByteArray): ByteArray {
        require(peerPublic.size == KEY && secretKey.size == KEY) { "key size" }
        return ByteArray(KEY).also { check(na.crypto_box_beforenm(it, peerPublic, secretKey) == 0) }
    }

    /** Key of the own "saved" chat: keyed BLAKE2b-256 (generichash) of a fixed label under the secret key. */
    fun savedKey(secretKey: ByteArray): ByteArray? {
        if (secretKey.size != KEY) return null
        val out = ByteArray(KEY)
        return out.takeIf { na.crypto_generichash(out, KEY, SAVED_LABEL, SAVED_LABEL.size.toLong(), secretKey, KEY) == 0 }
    }

    /** crypto_secretbox_easy: 16-byte MAC || ciphertext. */
    fun secretbox(plain: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray {
        require(nonce.size == NONCE && key.size == KEY) { "nonce/key size" }
        val out = ByteArray(plain.size + MAC)
        check(na.crypto_secretbox_easy(out, plain, plain.size.toLong(), nonce, key) == 0)
        return out
    }

    /** Opens [secretbox]; null if the MAC does not match (or sizes are wrong). */
    fun secretboxOpen(cipher: ByteArray, nonce: ByteArray, key: ByteArray): ByteArray? {
        if (cipher.size < MAC || nonce.size != NONCE || key.size != KEY) return null
        val out = ByteArray(cipher.size - MAC)
        return out.takeIf { na.crypto_secretbox_open_easy(out, cipher, cipher.size.toLong(), nonce, key) == 0 }
    }

    /** crypto_box_easy(plain, nonce, targetPub, mySecret). */
    fun box(plain: ByteArray, nonce: ByteArray, targetPub: ByteArray, mySecret: ByteArray): ByteArray {
        require(nonce.size == NONCE && targetPub.size == KEY && mySecret.size == KEY) { "nonce/key size" }
        val out = ByteArray(plain.size + MAC)
        check(na.crypto_box_easy(out, plain, plain.size.toLong(), nonce, targetPub, mySecret) == 0)
        return out
    }

    /** Opens [box] from senderPub; null on failure. */
    fun boxOpen(cipher: ByteArray, nonce: ByteArray, senderPub: ByteArray, mySecret: ByteArray): ByteArray? {
        if (cipher.size < MAC || nonce.size != NONCE || senderPub.size != KEY || mySecret.size != KEY) return null
        val out = ByteArray(cipher.size - MAC)
        return out.takeIf { na.crypto_box_open_easy(out, cipher, cipher.size.toLong(), nonce, senderPub, mySecret) == 0 }
    }

    /**
     * Decrypts [data], the bytes of a secretbox ciphertext (MAC prefix already skipped) that hold
     * plaintext bytes from [plainOffset] on. No MAC check: XSalsa20 keystream from byte
     * 32 + plainOffset (secretbox spends the first 32 bytes on the Poly1305 key).
     */
    fun secretboxXorAt(data: ByteArray, plainOffset: Long, nonce: ByteArray, key: ByteArray): ByteArray {
        require(nonce.size == NONCE && key.size == KEY) { "nonce/key size" }
        val pos = 32 + plainOffset
        val skip = (pos % 64).toInt()
        val input = ByteArray(skip + data.size)
        System.arraycopy(data, 0, input, skip, data.size)
        val out = ByteArray(input.size)
        // XSalsa20 is Salsa20 under the subkey HSalsa20(key, nonce[0..16]) with nonce[16..24].
        check(na.crypto_stream_salsa20_xor_ic(out, input, input.size.toLong(), nonce.copyOfRange(16, 24), pos / 64, hsalsa20(key, nonce)) == 0)
        return out.copyOfRange(skip, out.size)
    }

    /**
     * lazysodium has no crypto_stream_xsalsa20_xor_ic nor crypto_core_hsalsa20. One Salsa20 block
     * with nonce[0..8] as its nonce and nonce[8..16] as its counter has exactly the HSalsa20 input;
     * HSalsa20 is that block without the final addition of the input, words 0,5,10,15,6,7,8,9.
     */
    private fun hsalsa20(key: ByteArray, nonce: ByteArray): ByteArray {
        val block = ByteArray(64)
        val counter = ByteBuffer.wrap(nonce, 8, 8).order(ByteOrder.LITTLE_ENDIAN).long
        check(na.crypto_stream_salsa20_xor_ic(block, ByteArray(64), 64L, nonce.copyOfRange(0, 8), counter, key) == 0)
        val words = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN)
        val n = ByteBuffer.wrap(nonce, 0, 16).order(ByteOrder.LITTLE_ENDIAN)
        val input = mapOf(0 to SIGMA[0], 5 to SIGMA[1], 10 to SIGMA[2], 15 to SIGMA[3],
            6 to n.getInt(0), 7 to n.getInt(4), 8 to n.getInt(8), 9 to n.getInt(12))
        val out = ByteBuffer.allocate(KEY).order(ByteOrder.LITTLE_ENDIAN)
        for (i in intArrayOf(0, 5, 10, 15, 6, 7, 8, 9)) out.putInt(words.getInt(i * 4) - input.getValue(i))
        return out.array()
    }

    /** The 32-byte secret key from the password backup; throws on a wrong password or kdf. */
    fun decryptBackup(backup: BackupPayload, password: String): ByteArray {
        if (backup.kdf != "PBKDF2-SHA256") throw GeneralSecurityException("kdf ${backup.kdf}")
        val spec = PBEKeySpec(password.toCharArray(), unb64(backup.salt), backup.kdfIterations, KEY * 8)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return secretboxOpen(unb64(backup.encryptedSecretKey), unb64(backup.nonce), key)
            ?: throw GeneralSecurityException("backup does not open")
    }

    /** The message key from the envelope addressed to my public key; null if none opens. */
    fun openMessageKey(meta: EnvelopeMeta, secretKey: ByteArray): ByteArray? = runCatching {
        val mine = b64(publicKeyFor(secretKey))
        val env = meta.envelopes.firstOrNull { it.targetPublicKey == mine } ?: return null
        boxOpen(unb64(env.ciphertext), unb64(env.nonce), unb64(meta.senderPublicKey), secretKey)
    }.getOrNull()

    /** A direct-chat text through my envelope: message key, then secretbox; null if it fails. */
    fun openSealed(ciphertext: ByteArray, nonce: ByteArray, meta: EnvelopeMeta, mySecretKey: ByteArray): ByteArray? =
        openMessageKey(meta, mySecretKey)?.let { secretboxOpen(ciphertext, nonce, it) }

    /**
     * Envelopes of [key] for the peer and for myself, boxed with my secret key. Also for
     * re-wrapping an existing attachment key (forward) into an attachment's own meta.
     */
    fun wrapKey(key: ByteArray, peerPublicKey: ByteArray, mySecretKey: ByteArray): EnvelopeMeta {
        val myPub = publicKeyFor(mySecretKey)
        val envelopes = listOf(peerPublicKey, myPub).distinctBy { b64(it) }.map { target ->
            val nonce = randomBytes(NONCE)
            DeviceEnvelope(b64(target), b64(nonce), b64(box(key, nonce, target, mySecretKey)))
        }
        return EnvelopeMeta(envelopes, senderPublicKey = b64(myPub), peerPublicKey = b64(peerPublicKey))
    }

    /** Seals a direct-chat text (UTF-8 bytes) under a fresh message key with envelopes for the peer and me. */
    fun sealDirect(plain: ByteArray, peerPublicKey: ByteArray, mySecretKey: ByteArray): Sealed {
        val key = randomBytes(KEY)
        val nonce = randomBytes(NONCE)
        return Sealed(b64(secretbox(plain, nonce, key)), b64(nonce), key, wrapKey(key, peerPublicKey, mySecretKey))
    }

    /** Seals a saved-chat text under [savedKey]; no envelopes. */
    fun sealSaved(plain: ByteArray, mySecretKey: ByteArray): Sealed {
        val key = savedKey(mySecretKey) ?: throw GeneralSecurityException("no key")
        val nonce = randomBytes(NONCE)
        return Sealed(b64(secretbox(plain, nonce, key)), b64(nonce), key, null)
    }

    /**
     * Writes secretbox(src bytes) to [dest] (16-byte MAC, then the XSalsa20 ciphertext, as
     * RangeReader and MediaStore read it) and returns the fresh nonce, base64, for the
     * attachment's "nonce".
     */
    fun sealFile(src: File, dest: File, key: ByteArray): String {
        val nonce = randomBytes(NONCE)
        dest.writeBytes(secretbox(src.readBytes(), nonce, key))
        return b64(nonce)
    }

    companion object {
        private const val KEY = 32
        private const val NONCE = 24
        private const val MAC = 16
        private val SIGMA = intArrayOf(0x61707865, 0x3320646e, 0x79622d32, 0x6b206574)
        private val SAVED_LABEL = "garveto-saved-chat".toByteArray()

        /** Standard base64 with padding, no line breaks. */
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun unb64(s: String): ByteArray = Base64.getDecoder().decode(s.trim())
    }
}
