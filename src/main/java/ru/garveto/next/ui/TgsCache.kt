/*
 * Keeps up to 64 decompressed sticker JSON texts in memory, keyed by sticker id; on a miss it
 * downloads the gzipped bytes and unpacks them.
 */
package ru.garveto.next.ui

import android.util.LruCache
import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerMeta

/** Кэш декомпрессированного TGS в памяти (id → json), скачивание без дедупа. */
internal object TgsCache {
    private val map = LruCache<String, String>(64)

    suspend fun json(graph: AppGraph, sticker: StickerMeta): String? {
        map.get(sticker.id)?.let { return it }
        // Any download or decompression failure returns null and caches nothing, so the next call
        // tries again.
        val text = runCatching {
            val gz = graph.api.stickerBytes(sticker.path())
            GZIPInputStream(ByteArrayInputStream(gz)).bufferedReader().readText()
        }.getOrNull() ?: return null
        map.put(sticker.id, text)
        return text
    }
}
