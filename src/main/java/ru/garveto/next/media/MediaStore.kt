package ru.garveto.next.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import coil.ImageLoader
import coil.decode.DataSource
import coil.decode.ImageSource
import coil.fetch.Fetcher
import coil.fetch.SourceResult
import coil.key.Keyer
import coil.request.Options
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import ru.garveto.next.crypto.E2ECrypto

/** Server-mediated attachment + preview fetch/cache/decrypt. */
class MediaStore(
    private val context: Context,
    private val crypto: E2ECrypto,
    private val origin: String,
    private val token: () -> String?,
    private val scope: CoroutineScope,
    baseClient: OkHttpClient,
) {
    private val dir = File(context.cacheDir, "media").apply { mkdirs() }
    private val http = baseClient.newBuilder().readTimeout(60, TimeUnit.SECONDS).build()
    private val inflight = HashMap<String, Deferred<File>>()
    /**
     * At most four downloads run at once; extra callers wait for a permit inside their async.
     */
    private val gate = Semaphore(4) // limit concurrent downloads
    private val previews = LruCache<String, Bitmap>(256)

    /** In-flight transfer progress in [0,1] keyed by mediaId. Absent = finished/idle. */
    private val _progress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val progress: StateFlow<Map<String, Float>> = _progress.asStateFlow()

    /** Cache index sidecar: cache-file name → "kind|conversationId". Lets clearing/usage target a
     *  bucket or chat. */
    private val indexFile = File(context.filesDir, "media-cache-index.json")
    private val index: MutableMap<String, String> by lazy {
        // A missing or malformed index file starts as an empty map.
        runCatching { (Json.parseToJsonElement(indexFile.readText()) as JsonObject).mapValues { (it.value as JsonPrimitive).content }.toMutableMap() }
            .getOrElse { HashMap() }
    }

    private fun remember(file: File, kind: String?, conv: String?) {
        if (kind == null && conv == null) return
        // With only a conversation given, the row is "other|<conv>"; with only a kind, it is
        // "<kind>|".
        synchronized(index) { index[file.name] = "${kind ?: "other"}|${conv ?: ""}"; saveIndex() }
    }
    private fun saveIndex() {
        // prune rows whose file is gone AND persist — keeps mappings from leaking on eviction.
        val names = dir.list()?.toSet() ?: emptySet()
        // Callers hold the index lock, so rows are dropped without racing remember().
        index.keys.retainAll(names)
        runCatching { indexFile.writeText(JsonObject(index.mapValues { JsonPrimitive(it.value) }).toString()) }
    }
    private fun cacheFiles() = dir.listFiles { f -> !f.name.endsWith(".part") && !f.name.endsWith(".tmp") && !f.name.startsWith("local-") && !f.name.startsWith("draft-") }?.toList() ?: emptyList()
    private fun kindOf(f: File): String {
        if (f.name.startsWith("thumb-")) return "preview"
        // Thumbnails count as "preview" whether or not they have an index row.
        return synchronized(index) { index[f.name] }?.substringBefore('|') ?: "other"
    }
    /**
     * No row, or a row with nothing after '|', gives "" and is left out of per-chat totals.
     */
    private fun chatOf(f: File): String = synchronized(index) { index[f.name] }?.substringAfter('|', "") ?: ""

    class Usage(val totalBytes: Long, val byKind: Map<String, Long>, val byConversation: Map<String, Long>)
    fun usage(): Usage {
        val files = cacheFiles()
        val byKind = HashMap<String, Long>()
        val byConv = HashMap<String, Long>()
        for (f in files) {
            val s = f.length()
            byKind.merge(kindOf(f), s) { a, b -> a + b }
            val c = chatOf(f); if (c.isNotEmpty()) byConv.merge(c, s) { a, b -> a + b }
        }
        return Usage(files.sumOf { it.length() }, byKind, byConv)
    }
    /** Live downloaded-media bytes. */
    fun cacheBytes(): Long = cacheFiles().sumOf { it.length() }
    /** Clear a bucket, a chat, both (intersection), or everything. */
    fun clearWhere(kind: String? = null, conversationId: String? = null) {
        // A null argument matches every file; giving both narrows to files matching both.
        cacheFiles().forEach { f -> if ((kind == null || kindOf(f) == kind) && (conversationId == null || chatOf(f) == conversationId)) f.delete() }
        synchronized(index) { saveIndex() }
        // The LRU holds both preview and "t:" thumbnail bitmaps, so it is cleared as a whole.
        previews.evictAll()
    }
    fun clearCache() { clearWhere() }
    fun applyPrefs() { prune() }

    /** Already-decrypted cached file for this media, or null (pure disk check — safe off-main). */
    fun cached(ref: MediaRef): File? {
        val f = fileFor(ref.mediaId)
        // A zero-length file is treated as not cached.
        return if (f.exists() && f.length() > 0) f else null
    }

    /** Place an already-DECRYPTED file as the cache entry so `file()`
     *  treats it as done and serves it without re-fetching/decrypting. */
    fun seed(mediaId: String, plain: File, kind: String? = null, conversationId: String? = null) {
        val f = fileFor(mediaId)
        // Copying is skipped when an entry of the same length exists; a copy failure is ignored,
        // but the index row is still written.
        if (!f.exists() || f.length() != plain.length()) {
            runCatching { plain.copyTo(f, overwrite = true) }
        }
        remember(f, kind, conversationId)
    }

    /** Publish download progress for a media id (>=1f clears it). */
    fun reportProgress(mediaId: String, fraction: Float) {
        // In-progress values are capped at 0.999 so only removal from the map means done.
        _progress.update { m -> if (fraction >= 1f) m - mediaId else m + (mediaId to fraction.coerceIn(0f, 0.999f)) }
    }

    /** Decrypted, on-disk file for this media (downloads+caches on first use). */
    suspend fun file(ref: MediaRef): File {
        // Touching the mtime counts as a use, so prune() keeps recently opened files longer.
        cached(ref)?.let { it.setLastModified(System.currentTimeMillis()); return it }
        // dedupe: join an in-flight download for the same id instead of fetching twice
        val d = synchronized(inflight) {
            // The download runs in the shared scope, so a cancelled caller stops only its own
            // await and the other joiners still get the file. The entry is removed in finally
            // under the same lock, so a failed download can be retried by the next call.
            inflight[ref.mediaId] ?: scope.async {
                try { gate.withPermit { download(ref) } } finally { synchronized(inflight) { inflight.remove(ref.mediaId) } }
            }.also { inflight[ref.mediaId] = it }
        }
        return d.await()
    }

    /** Warm the cache for refs the user is likely to open, throttled by the semaphore. */
    fun prefetch(refs: List<MediaRef>) {
        // A size of 0 is outside 1..PREFETCH_MAX_BYTES, so media of unknown size is never
        // prefetched.
        refs.filter { cached(it) == null && it.attachment.size in 1..PREFETCH_MAX_BYTES }.forEach {
            // Failures are swallowed so one bad ref doesn't surface from background warming.
            scope.async { runCatching { file(it) } }
        }
    }
    companion object {
        /** Largest single file kept in the cache; prune evicts anything bigger. */
        const val MAX_ITEM_BYTES = 64L * 1024 * 1024
        /** Auto-prefetch only files this small (in the background). Larger media downloads only when the
         *  user actually opens it, so scrolling a chat doesn't pull large videos into the cache. */
        const val PREFETCH_MAX_BYTES = 8L * 1024 * 1024
        /** Video thumbnails fetch the FULL video only when it's already cached or at most this big;
         *  otherwise the first frame is read over encrypted ranges. */
        const val THUMB_FETCH_MAX_BYTES = 12L * 1024 * 1024
        /**
         * It sits in the companion so the non-inner RefKeyer can read it; it is shared by all
         * instances.
         */
        private val aliases = java.util.concurrent.ConcurrentHashMap<String, String>()
    }
    fun alias(serverId: String, localId: String) { aliases[serverId] = localId }
    inner class RefFetcherFactory : Fetcher.Factory<MediaRef> {
        override fun create(data: MediaRef, options: Options, imageLoader: ImageLoader): Fetcher = Fetcher {
            val f = file(data)
            SourceResult(ImageSource(f.toOkioPath(), FileSystem.SYSTEM), data.attachment.mime?.takeIf { it.isNotBlank() }, DataSource.DISK)
        }
    }
    /** Stable per-mediaId key; an aliased server id maps to its local id. */
    class RefKeyer : Keyer<MediaRef> { override fun key(data: MediaRef, options: Options): String = "media:${aliases[data.mediaId] ?: data.mediaId}" }

    /** Synchronous preview decrypt (blocking — decrypts on the caller's thread). */
    fun preview(ref: MediaRef): Bitmap? {
        previews.get(ref.mediaId)?.let { return it }
        val p = ref.attachment.preview ?: return null
        val data = jsonString(p, "data") ?: return null
        val bytes = runCatching {
            val cipher = E2ECrypto.unb64(data)
            // A missing nonce returns null from preview() itself, not just from the runCatching
            // block.
            if (jsonString(p, "unencrypted") == "true") cipher else open(cipher, jsonString(p, "nonce") ?: return null, ref.previewKeys)
        }.getOrNull() ?: return null
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        previews.put(ref.mediaId, bmp)
        return bmp
    }

    // --- video thumbnails (first frame): cached small JPEG just beside the media copy.
    /** A video's first-frame thumbnail. Cached to `thumb-<file>.jpg` with an in-memory LRU in front
     *  of it. Taken from the local cache when present, downloaded only when small enough, else read
     *  over encrypted ranges. Null on failure. */
    suspend fun videoThumb(ref: MediaRef): android.graphics.Bitmap? = kotlinx.coroutines.withContext(Dispatchers.IO) {
        // The "t:" prefix keeps thumbnails apart from previews keyed by the bare mediaId in the
        // same LRU.
        val key = "t:${ref.mediaId}"
        previews.get(key)?.let { return@withContext it }
        val f = java.io.File(dir, "thumb-${fileFor(ref.mediaId).name}.jpg")
        if (f.exists()) { BitmapFactory.decodeFile(f.path)?.let { previews.put(key, it); return@withContext it } }
        // never download arbitrarily large videos for a thumbnail
        val size = ref.attachment.size
        // An unknown size (0) also falls through to range reads.
        val src = cached(ref) ?: if (size in 1..THUMB_FETCH_MAX_BYTES) runCatching { file(ref) }.getOrNull() else null
        val bmp = runCatching {
            val mmr = android.media.MediaMetadataRetriever()
            try {
                // First frame from the local decrypted cache when present, else over encrypted ranges
                // without downloading the full file first.
                if (src != null) mmr.setDataSource(src.path) else mmr.setDataSource(reader(ref).asMediaDataSource())
                // bound the decode so a stray huge-res first I-frame can't OOM the heap
                if (android.os.Build.VERSION.SDK_INT >= 27)
                    // 480×480 bounds the decoded frame; below API 27 the frame is taken unscaled.
                    mmr.getScaledFrameAtTime(0L, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 480)
                else mmr.getFrameAtTime(0L)
            } finally { mmr.release() }
        }.getOrNull() ?: return@withContext null
        // A failed JPEG write is ignored; the bitmap is still cached in memory.
        runCatching { java.io.FileOutputStream(f).use { bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) } }
        previews.put(key, bmp)
        bmp
    }

    /** Streaming range reader/decryptor for this media. */
    fun reader(ref: MediaRef) = RangeReader(ref, http, origin, token, crypto)

    private fun download(ref: MediaRef): File {
        val a = ref.attachment
        val req = Request.Builder().url(origin + "/api/media/" + a.mediaId).apply {
            token()?.let { header("Authorization", "Bearer $it") }
        }.build()
        // The .part and .tmp suffixes keep half-written data out of cacheFiles(), so it is never
        // served, counted or pruned.
        val part = File(dir, fileFor(a.mediaId).name + ".part")
        var total = a.size
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("media ${r.code}")
            val body = r.body ?: throw IOException("empty body")
            // contentLength() is -1 when unknown, so the attachment's declared size is used
            // instead.
            total = body.contentLength().takeIf { it > 0 } ?: a.size
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024); var done = 0L; var lastPub = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        out.write(buf, 0, n); done += n
                        // publish progress at most every ~128 KB
                        if (total > 0 && done - lastPub > 128 * 1024) {
                            // For example, 4 MB done of 8 MB gives 0.5; the total > 0 check avoids
                            // dividing by zero.
                            lastPub = done; val f = (done.toFloat() / total).coerceIn(0f, 1f)
                            _progress.update { it + (a.mediaId to f) }
                        }
                    }
                }
            }
        }
        // The finally block deletes the .part file and clears progress on success or failure; a
        // failure propagates to every caller awaiting this download.
        try {
            // Encrypted: single-shot secretbox over the whole blob. Unencrypted: raw file bytes.
            val plain = if (a.unencrypted) part.readBytes()
                        else open(part.readBytes(), a.nonce ?: throw IOException("no nonce"), ref.keys) ?: throw IOException("decrypt failed")
            val out = fileFor(a.mediaId)
            val tmp = File(dir, out.name + ".tmp")
            tmp.writeBytes(plain)
            // If the first rename fails, the old entry is deleted and the rename is tried once
            // more.
            if (!tmp.renameTo(out)) { out.delete(); tmp.renameTo(out) }
            remember(out, ref.cacheKind, ref.conversationId); prune()
            return out
        } finally { part.delete(); _progress.update { it - a.mediaId } } // clear progress on success OR failure
    }

    private fun open(cipher: ByteArray, nonceB64: String, keys: List<ByteArray>): ByteArray? {
        val nonce = E2ECrypto.unb64(nonceB64)
        // Keys are tried in order and the first that opens the box wins; if none does, the result
        // is null.
        for (k in keys) crypto.secretboxOpen(cipher, nonce, k)?.let { return it }
        return null
    }

    /**
     * Any character outside [A-Za-z0-9_-] becomes '_', so "a/b.c" maps to "a_b_c".
     */
    private fun fileFor(id: String): File = File(dir, id.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    /** Eviction by age + a byte cap from the user's cache prefs. Oldest-first; never touches
     *  .part/.tmp/local/draft files. */
    private fun prune() {
        val prefs = CachePrefs.load(context)
        val budget = CachePrefs.budgetBytes(prefs.capBytes, dir)
        // keepDays 7 gives 604,800,000 ms; 0 gives 0, which turns age eviction off.
        val maxAgeMs = prefs.keepDays * 24L * 60 * 60 * 1000L
        val now = System.currentTimeMillis()
        var evicted = false
        var used = 0L
        cacheFiles()
            .sortedByDescending { it.lastModified() } // most-recent first; evict from the tail
            .forEach { f ->
                val s = f.length()
                val tooOld = maxAgeMs > 0 && now - f.lastModified() > maxAgeMs
                // Files are walked newest first and a file that doesn't fit is deleted while later
                // ones may still fit. With a 100 MB budget and files of 60, 50 and 30 MB, 60 is
                // kept, 50 is deleted (110 > 100) and 30 is kept (90).
                if (tooOld || used + s > budget || s > MAX_ITEM_BYTES) { f.delete(); evicted = true }
                else used += s
            }
        // keep the kind/chat index tied to real files so it doesn't keep rows for evicted files.
        if (evicted) synchronized(index) { saveIndex() }
    }

    private fun jsonString(o: JsonObject, k: String): String? =
        (o[k] as? JsonPrimitive)?.contentOrNull
}
