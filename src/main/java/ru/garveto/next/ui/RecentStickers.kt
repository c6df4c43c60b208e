package ru.garveto.next.ui

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.garveto.next.media.StickerMeta

/** Недавно выбранные стикеры, новые первыми; хранятся в настройках "stickers". */
object RecentStickers {
    private const val MAX = 24
    private val serializer = ListSerializer(StickerMeta.serializer())

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("stickers", Context.MODE_PRIVATE)

    fun load(ctx: Context): List<StickerMeta> =
        prefs(ctx).getString("recent", null)
            ?.let { runCatching { Json.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()

    /** Moves [st] to the front; the oldest beyond [MAX] drop off. */
    fun remember(ctx: Context, st: StickerMeta) {
        val list = (listOf(st) + load(ctx).filter { it.id != st.id }).take(MAX)
        prefs(ctx).edit().putString("recent", Json.encodeToString(serializer, list)).apply()
    }
}
