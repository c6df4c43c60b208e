package ru.garveto.next.media

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

/**
 * Sticker descriptor carried in the `sticker` object of a meta JSON.
 */
@Serializable
data class StickerMeta(
    val id: String,
    val format: String,
    val width: Int = 512,
    val height: Int = 512,
    val emoji: String = "",
) {
    /** File path; [variant] is "poster" for the WebP poster, null for the asset.
     * A poster is always a WebP, whatever the asset format. */
    fun path(variant: String? = null): String {
        val ext = if (variant == "poster") "webp" else format
        // For example, the poster of a tgs sticker is "<id>.poster.webp", and the asset is
        // "<id>.tgs".
        return "/api/stickers/file/$id${if (variant != null) ".$variant" else ""}.$ext"
    }

    fun toJson() = buildJsonObject {
        put("id", id)
        put("format", format)
        put("width", width)
        put("height", height)
        put("emoji", emoji)
    }

    companion object {
        private val ID = Regex("^[0-9a-f-]{36}\$")
        private val FORMATS = setOf("webp", "webm", "tgs")

        /** Parse and validate from meta; null when absent or malformed. */
        fun from(meta: JsonObject): StickerMeta? {
            val s = meta["sticker"] as? JsonObject ?: return null
            // The id must be 36 characters of lowercase hex and hyphens, so it can hold no '/' or
            // '.' when placed into path().
            val id = (s["id"] as? JsonPrimitive)?.contentOrNull?.takeIf { ID.matches(it) } ?: return null
            val format = (s["format"] as? JsonPrimitive)?.contentOrNull?.takeIf { it in FORMATS } ?: return null
            // Values outside the range are clamped, not rejected: 10000 becomes 4096 and 0 becomes
            // 1. A missing or non-integer value falls back to 512.
            val width = (s["width"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 4096) ?: 512
            val height = (s["height"] as? JsonPrimitive)?.intOrNull?.coerceIn(1, 4096) ?: 512
            // Emoji is cut to 32 UTF-16 chars.
            val emoji = ((s["emoji"] as? JsonPrimitive)?.contentOrNull ?: "").take(32)
            return StickerMeta(id, format, width, height, emoji)
        }
    }
}
