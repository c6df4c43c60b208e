package ru.garveto.next.media

import android.media.MediaDataSource
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garveto.next.crypto.E2ECrypto

// Summary: lazy random-access reader for GET /api/media/:id. Fetches 512 KiB
//   chunks with per-chunk Range requests, keeps a small LRU cache of chunks and
//   decrypts encrypted media with the attachment nonce and a recipient key.
// Invariants:
//   - Chunk index and offset are derived from logical offsets; the 16-byte prefix
//     of encrypted files is skipped when building the Range header.
//   - The cache keeps only a few chunks so memory stays bounded during seeks.
class RangeReader(
    private val ref: MediaRef,
    private val http: OkHttpClient,
    private val origin: String,
    private val token: () -> String?,
    private val crypto: E2ECrypto
) {
    /**
     * Access order plus this eviction make an LRU that holds at most KEEP chunks, about 24 × 512
     * KiB = 12 MiB.
     */
    private class ChunkCache : LinkedHashMap<Long, ByteArray>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<Long, ByteArray>?) = size > KEEP
    }
    companion object {
        const val CHUNK = 512 * 1024L
        const val KEEP = 24
    }

    private val encrypted = !ref.attachment.unencrypted
    // Encrypted files start with a 16-byte prefix before the ciphertext.
    private val headerBytes = if (encrypted) 16L else 0L
    private val chunks = ChunkCache() // LRU: смотрим видео/аудио, не весь файл
    @Volatile var size: Long = -1
        private set
    private var key: ByteArray? = null // ключ выбирается один раз при первой расшифровке

    /**
     * LinkedHashMap in access order changes on get, and key is set lazily, so calls are
     * serialized, network fetches included.
     */
    @Synchronized
    fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // This applies only once size is known: reads at or past the end return -1. While size is
        // -1 the range is empty.
        if (size in 0..position) return -1
        // For example, position 1,300,000 gives index 2, plainStart 1,048,576 and within 251,424.
        val index = position / CHUNK
        val plainStart = index * CHUNK
        val chunk = chunks[index] ?: fetch(index).also { chunks[index] = it }
        val within = (position - plainStart).toInt()
        // The last chunk can be shorter than CHUNK.
        if (within >= chunk.size) return -1
        val n = minOf(length, chunk.size - within)
        System.arraycopy(chunk, within, buffer, offset, n)
        return n
    }

    // Issues a Range request for chunk `index` and returns the decrypted plaintext.
    private fun fetch(index: Long): ByteArray {
        // Server offsets add the prefix: encrypted chunk 1 requests bytes=524304-1048591.
        val start = index * CHUNK
        val req = Request.Builder()
            .url("$origin/api/media/${ref.mediaId}")
            .header("Range", "bytes=${headerBytes + start}-${headerBytes + start + CHUNK - 1}")
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        // A 200 is accepted only for chunk 0. The Content-Range total minus the prefix becomes the
        // logical size.
        val body = http.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw IOException("media range ${res.code}")
            // Ждём 206 Partial Content. 200 допустим только для первого чанка,
            // если сервер не понял Range и отдал целый файл.
            if (res.code != 206 && start > 0L) {
                throw IOException("server ignored range")
            }
            // `Content-Range: bytes start-end/total` → total.
            res.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                ?.let { size = it - headerBytes }
            val raw = res.body?.bytes() ?: ByteArray(0)
            // Если сервер проигнорировал Range и отдал 200 целиком — вырежем
            // нужный кусок, иначе расшифровка поедет.
            if (res.code == 200) {
                // For a full-file 200, skip the prefix and keep one chunk, so the body matches
                // what a 206 for chunk 0 returns.
                raw.copyOfRange(
                    minOf(raw.size, headerBytes.toInt()),
                    minOf(raw.size, (headerBytes + CHUNK).toInt())
                )
            } else {
                raw
            }
        }
        if (!encrypted) return body
        val nonce = ref.attachment.nonce?.let { E2ECrypto.unb64(it) } ?: throw IOException("no nonce")
        // The key picked for the first decrypted chunk is reused for all later chunks.
        val k = key ?: pickKey(index, body, nonce).also { key = it }
        // Расшифровываем с логического смещения начала чанка.
        return crypto.secretboxXorAt(body, start, nonce, k)
    }

    // Несколько ключей: расшифровываем первые 16 байт файла каждым и берём тот,
    // что даёт узнаваемый контейнер; если ни один не подошёл — первый.
    private fun pickKey(index: Long, body: ByteArray, nonce: ByteArray): ByteArray {
        val keys = ref.keys
        if (keys.isEmpty()) throw IOException("no key")
        if (keys.size == 1) return keys[0]
        // Начало файла есть только в первом чанке; иначе отдельно берём его голову.
        val head = if (index == 0L) body else fetchHead()
        // A head under 12 bytes matches no check, so keys[0] is used.
        return keys.firstOrNull { looksLikeMedia(crypto.secretboxXorAt(head.copyOf(minOf(16, head.size)), 0, nonce, it)) }
            ?: keys[0]
    }

    private fun fetchHead(): ByteArray {
        val req = Request.Builder()
            .url("$origin/api/media/${ref.mediaId}")
            .header("Range", "bytes=$headerBytes-${headerBytes + 15}")
            .apply { token()?.let { header("Authorization", "Bearer $it") } }
            .build()
        return http.newCall(req).execute().use { it.body?.bytes() ?: ByteArray(0) }
    }

    private fun looksLikeMedia(b: ByteArray): Boolean {
        if (b.size < 12) return false
        // With at least 12 bytes, every offset checked here is in bounds.
        fun at(off: Int, s: String) = s.indices.all { b[off + it] == s[it].code.toByte() }
        return at(4, "ftyp") ||
            b[0] == 0x1A.toByte() && b[1] == 0x45.toByte() && b[2] == 0xDF.toByte() && b[3] == 0xA3.toByte() ||
            at(0, "RIFF") || at(0, "OggS") || at(0, "ID3")
    }

    // Размер и Range-чтение для извлекателей самого Android. Размер неизвестен до
    // первого чтения, поэтому getSize лениво читает первый чанк.
    fun asMediaDataSource(): MediaDataSource = object : MediaDataSource() {
        override fun close() {}
        override fun getSize(): Long {
            // A failed fetch is swallowed. size then stays -1, which MediaDataSource treats as an
            // unknown size.
            if (this@RangeReader.size < 0) runCatching { this@RangeReader.read(0, ByteArray(1), 0, 1) }
            return this@RangeReader.size
        }
        override fun readAt(position: Long, buffer: ByteArray, offset: Int, n: Int): Int =
            this@RangeReader.read(position, buffer, offset, n)
    }
}
