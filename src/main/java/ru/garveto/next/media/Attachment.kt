/*
 * Parses attachment objects from message metadata into immutable records and drops entries without
 * a usable server media ID. listFrom walks the "attachments" array and hands each object to from.
 * from reads typed fields with defaults, classifies the kind through kindOf and parses a poster
 * object recursively by the same rules. The untouched source object stays available in raw.
 */
package ru.garveto.next.media

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Медиа-вложение сообщения. Поля берём из `meta.attachments[]` (`media_id`,
 * `mime_type`, `original_name`, `kind`, `width/height`, `duration_sec`, `preview`,
 * `poster_attachment`).
 */
data class Attachment(
    val mediaId: String,
    val nonce: String?,
    val mime: String,
    val name: String,
    val size: Long,
    val kind: Kind,
    val unencrypted: Boolean,
    val width: Int,
    val height: Int,
    val durationSec: Double,
    /** Объект `preview` из метаданных вложения. */
    val preview: JsonObject?,
    val poster: Attachment?,
    val raw: JsonObject,
) {
    enum class Kind {
        PHOTO,
        VIDEO,
        VOICE,
        VIDEO_NOTE,
        FILE,
        ;

        /**
         * The key is the lower-case snake form of the constant, so VIDEO_NOTE gives "video_note".
         */
        val cacheKey: String
            get() =
                when (this) {
                    PHOTO -> "photo"
                    VIDEO -> "video"
                    VOICE -> "voice"
                    VIDEO_NOTE -> "video_note"
                    FILE -> "file"
                }
    }

    /** Соотношение сторон; 0, если размеры не пришли. */
    val aspect: Float get() = if (width > 0 && height > 0) width.toFloat() / height else 0f

    companion object {
        /**
         * A missing or non-array "attachments" value yields an empty list, while non-object
         * entries and entries rejected by from are skipped and the order is kept.
         */
        fun listFrom(meta: JsonObject): List<Attachment> = (meta["attachments"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let(::from) }

        fun from(o: JsonObject): Attachment? {
            // media_id must be a JSON string, because str rejects numbers, so a numeric ID makes
            // the whole attachment null.
            val mediaId = o.str("media_id") ?: return null
            // Ещё не выгруженное на сервер вложение ("local-…") пропускаем.
            if (mediaId.isBlank() || mediaId.startsWith("local-")) return null
            // A missing mime or name becomes empty, so kindOf can then only match the explicit
            // kind or the other field, or fall through to FILE.
            val mime = o.str("mime_type") ?: ""
            val name = o.str("original_name") ?: ""
            // Absent or unparseable numbers default to zero, and width and height are read as
            // doubles and truncated, so 1080.7 becomes 1080. unencrypted is false unless the value
            // parses as true. A poster with a local ID becomes null.
            return Attachment(
                mediaId = mediaId,
                nonce = o.str("nonce"),
                mime = mime,
                name = name,
                size = (o["size"] as? JsonPrimitive)?.longOrNull ?: 0L,
                kind = kindOf(o.str("kind"), mime, name),
                unencrypted = (o["unencrypted"] as? JsonPrimitive)?.booleanOrNull == true,
                width = (o["width"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                height = (o["height"] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0,
                durationSec = (o["duration_sec"] as? JsonPrimitive)?.doubleOrNull ?: 0.0,
                preview = o["preview"] as? JsonObject,
                poster = (o["poster_attachment"] as? JsonObject)?.let(::from),
                raw = o,
            )
        }

        private fun kindOf(
            s: String?,
            mime: String,
            name: String,
        ): Kind {
            // An explicit kind wins regardless of case, so "Image" gives PHOTO, while an unknown
            // value falls through to the guess below.
            when (s?.lowercase()) {
                "photo", "image" -> return Kind.PHOTO
                "video" -> return Kind.VIDEO
                "voice", "audio" -> return Kind.VOICE
                "video_note" -> return Kind.VIDEO_NOTE
                "file" -> return Kind.FILE
            }
            val m = mime.lowercase()
            val n = name.lowercase()
            // Rows are tried in order photo, video, audio, each accepting either a MIME prefix or
            // a file extension at the end of the name. An empty mime with the name "clip.MOV"
            // gives VIDEO, and "a.jpg.zip" gives FILE.
            return when {
                m.startsWith("image/") || Regex("""\.(jpg|jpeg|png|gif|webp|heic|heif|bmp)$""").containsMatchIn(n) -> Kind.PHOTO
                m.startsWith("video/") || Regex("""\.(mp4|mov|webm|mkv|avi)$""").containsMatchIn(n) -> Kind.VIDEO
                m.startsWith("audio/") || Regex("""\.(ogg|mp3|wav|m4a|aac)$""").containsMatchIn(n) -> Kind.VOICE
                else -> Kind.FILE
            }
        }

        /**
         * Yields null for absent keys, JSON null, nested objects or arrays, and non-string
         * primitives such as numbers or booleans.
         */
        private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
    }
}
