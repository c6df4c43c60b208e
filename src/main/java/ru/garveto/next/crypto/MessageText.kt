/*
 * Turns a stored message into display text, decrypting end-to-end ciphertext when a key can be
 * found. resolve handles deleted, missed-call and bot messages first. For direct chats it then
 * tries the per-device sealed envelope, and otherwise opens the box with a key from sharedKeyFor.
 * attachmentKeys reuses the same envelope parsing and shared-key lookup to collect keys for
 * attachment blobs. envelopeMeta turns the JSON meta into E2ECrypto's envelope structure for both
 * paths.
 */
package ru.garveto.next.crypto

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

class MessageText(private val crypto: E2ECrypto) {

  data class Input(
    val conversationKind: String,
    val messageType: String,
    val ciphertext: String?,
    val nonce: String?,
    val meta: JsonObject,
    val senderId: String?,
    val myId: String,
    val peerPublicKey: String?,
  )

  /** The decrypted text or a human-readable placeholder. */
  sealed interface Result {
    val text: String
    data class Plain(override val text: String) : Result
    data class Unavailable(override val text: String) : Result
  }

  fun resolve(input: Input, secretKey: ByteArray?): Result {
    // The deleted flag takes priority over everything else, so a deleted message renders as empty
    // text even if ciphertext is still stored.
    if (bool(input.meta, "deleted")) return Result.Plain("")
    if (input.messageType == "call_missed") return Result.Plain("Пропущенный звонок")
    // Bot messages keep plain text in the ciphertext field; a null value becomes "".
    if (input.messageType == "bot") return Result.Plain(input.ciphertext.orEmpty())

    val ciphertext = input.ciphertext
    if (!ciphertext.isNullOrEmpty()) {
      val isDirect = input.conversationKind == "direct"
      val nonce = input.nonce
      // Without a nonce the box can't be opened. Group, public and voice kinds then show the
      // ciphertext field as plain text, while direct and saved kinds get a placeholder.
      if (nonce.isNullOrEmpty()) {
        if (!plainAllowed(input.conversationKind)) {
          return Result.Unavailable("[missing nonce]")
        }
        return Result.Plain(ciphertext)
      }

      // Sealed-box path: recipient peeks at its per-device envelope first.
      if (isDirect && secretKey != null) {
        val envelopeMeta = envelopeMeta(input.meta)
        if (envelopeMeta != null) {
          val opened = crypto.openSealed(
            ciphertext = E2ECrypto.unb64(ciphertext),
            nonce = E2ECrypto.unb64(nonce),
            meta = envelopeMeta,
            mySecretKey = secretKey,
          )
          if (opened != null) {
            return Result.Plain(opened.toString(Charsets.UTF_8))
          }
        }
      }

      // Only direct and saved chats can yield a key. A group message that has a nonce therefore
      // ends here as "[no shared key]".
      val key = sharedKeyFor(input, secretKey)
        ?: return Result.Unavailable(
          if (isDirect) "[ключ недоступен]"
          else "[no shared key]",
        )
      // runCatching turns both base64 decode errors and exceptions from secretboxOpen into null.
      // That null then selects the placeholder below.
      val text = runCatching {
        crypto.secretboxOpen(E2ECrypto.unb64(ciphertext), E2ECrypto.unb64(nonce), key)?.toString(Charsets.UTF_8)
      }.getOrNull()
      return if (text != null) {
        Result.Plain(text)
      } else {
        Result.Unavailable(if (isDirect) "[ключ сессии изменился]" else "[cannot decrypt]")
      }
    }

    // No ciphertext: fall back to the caption.
    val caption = str(input.meta, "caption")
    return Result.Plain(caption.orEmpty())
  }

  /** Candidate keys to open an attachment blob (message key, then shared key). */
  fun attachmentKeys(input: Input, attachment: JsonObject, secretKey: ByteArray?): List<ByteArray> {
    // The returned list holds 0, 1 or 2 keys, with the message key first so callers try it before
    // the shared key.
    if (secretKey == null) return emptyList()
    val keys = ArrayList<ByteArray>(2)
    // The attachment's own envelope takes precedence over the message-level one.
    val messageKey = envelopeMeta(attachment)?.let { crypto.openMessageKey(it, secretKey) }
      ?: envelopeMeta(input.meta)?.let { crypto.openMessageKey(it, secretKey) }
    messageKey?.let(keys::add)
    sharedKeyFor(input, secretKey)?.let(keys::add)
    return keys
  }

  private fun sharedKeyFor(input: Input, secretKey: ByteArray?): ByteArray? {
    if (secretKey == null) return null
    if (input.conversationKind == "saved") return crypto.savedKey(secretKey)
    if (input.conversationKind != "direct") return null

    // A null senderId counts as a received message, so the sender's stored key is used.
    val isSelfMessage = input.senderId != null && input.senderId == input.myId
    val storedCounterparty =
      if (isSelfMessage) str(input.meta, "e2e_peer_public_key")
      else str(input.meta, "e2e_sender_public_key")
    val counterpartyPublicKey = storedCounterparty?.takeIf { it.isNotBlank() }
      ?: input.peerPublicKey
      ?: return null
    // If the stored key fails to decode or derive, the current peer key is tried once more.
    return runCatching {
      crypto.sharedKey(E2ECrypto.unb64(counterpartyPublicKey), secretKey)
    }.getOrNull() ?: input.peerPublicKey?.let { peer ->
      runCatching { crypto.sharedKey(E2ECrypto.unb64(peer), secretKey) }.getOrNull()
    }
  }

  companion object {
    fun plainAllowed(kind: String): Boolean =
      kind == "group" || kind == "public" || kind == "voice"

    private fun str(obj: JsonObject, key: String): String? =
      (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /**
     * Missing keys, non-primitives and values that don't parse as a boolean all count as false.
     */
    private fun bool(obj: JsonObject, key: String): Boolean =
      (obj[key] as? JsonPrimitive)?.booleanOrNull == true

    fun envelopeMeta(meta: JsonObject): E2ECrypto.EnvelopeMeta? {
      val senderPublicKey = str(meta, "e2e_sender_public_key")?.trim().orEmpty()
      val envelopesEl = meta["e2e_device_envelopes"] as? JsonArray ?: return null
      // If the sender key is blank or the envelope list is empty, there is no envelope meta.
      if (senderPublicKey.isEmpty() || envelopesEl.isEmpty()) return null

      // Elements that aren't objects or lack a ciphertext or nonce are dropped; targetPublicKey
      // may end up as an empty string.
      val envelopes = envelopesEl.mapNotNull { el ->
        val o = runCatching { el.jsonObject }.getOrNull() ?: return@mapNotNull null
        val ciphertext = str(o, "ciphertext")?.trim().orEmpty()
        val nonce = str(o, "nonce")?.trim().orEmpty()
        if (ciphertext.isEmpty() || nonce.isEmpty()) return@mapNotNull null
        E2ECrypto.DeviceEnvelope(
          targetPublicKey = str(o, "target_public_key")?.trim().orEmpty(),
          nonce = nonce,
          ciphertext = ciphertext,
        )
      }
      // If every element was dropped, the result is null, so callers fall back to the shared key.
      if (envelopes.isEmpty()) return null

      return E2ECrypto.EnvelopeMeta(
        envelopes = envelopes,
        senderPublicKey = senderPublicKey,
        peerPublicKey = str(meta, "e2e_peer_public_key"),
        mode = str(meta, "e2e_envelope_mode") ?: "known-device-v1",
      )
    }
  }
}
