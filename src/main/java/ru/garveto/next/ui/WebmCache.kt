package ru.garveto.next.ui

import android.util.LruCache
import ru.garveto.next.AppGraph
import ru.garveto.next.media.WebmAlpha

/** Shared cache of parsed alpha clips, keyed by sticker path. Reads the sticker
 *  bytes from the API and parses them as an alpha WebM; returns null when that
 *  fails. */
internal object WebmCache {
    /**
     * Holds at most 32 clips by count; beyond that the least recently used is evicted.
     */
    private val map = LruCache<String, WebmAlpha>(32)

    suspend fun clip(graph: AppGraph, path: String): WebmAlpha? {
        map.get(path)?.let { return it }
        // Any failure fetching or parsing becomes null.
        val clip = runCatching { WebmAlpha.parse(graph.api.stickerBytes(path)) }.getOrNull()
        if (clip != null) map.put(path, clip)   // only cache success — always retry a failure
        return clip
    }
}
