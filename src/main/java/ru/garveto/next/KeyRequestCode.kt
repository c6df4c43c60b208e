package ru.garveto.next

import java.security.MessageDigest

/**
 * Код запроса для ключа: первые 4 байта SHA-256 публичного ключа по модулю 10⁶,
 * шесть цифр в виде «123 456» — число, которое легко прочитать вслух.
 */
fun keyRequestCode(publicKey: ByteArray): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(publicKey)
    // The 0xff masks stop sign extension, so the first four bytes form an unsigned big-endian
    // number; for example, 00 01 E2 40 gives 123456, shown as "123 456".
    val n = (((digest[0].toLong() and 0xff) shl 24) or
             ((digest[1].toLong() and 0xff) shl 16) or
             ((digest[2].toLong() and 0xff) shl 8) or
             (digest[3].toLong() and 0xff)) % 1_000_000
    // Small values keep six digits; for example, 42 becomes "000 042".
    val six = n.toString().padStart(6, '0')
    return "${six.take(3)} ${six.drop(3)}"
}

// Обёртка для замера времени блока; сейчас просто выполняет его.
private inline fun <T> timed(name: String, block: () -> T): T = block()
