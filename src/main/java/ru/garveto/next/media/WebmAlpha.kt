package ru.garveto.next.media

/**
 * Видеостикер WebM (Matroska) после разбора контейнера: кадры первой VP9-дорожки в порядке файла.
 * [Frame.color] — кадр VP9 из SimpleBlock или Block, [Frame.alpha] — отдельный VP9-кадр прозрачности
 * из BlockAdditional (BlockAddID 1), если он есть. Сам VP9 декодирует [playWebmAlpha].
 */
class WebmAlpha(val width: Int, val height: Int, val frames: List<Frame>) {

    /** [timeUs] counts from the clip's first frame. */
    class Frame(val color: ByteArray, val alpha: ByteArray?, val timeUs: Long)

    companion object {
        /** Null when the bytes are not a WebM with a VP9 track and at least one frame. */
        fun parse(bytes: ByteArray): WebmAlpha? = runCatching { Reader(bytes).read() }.getOrNull()

        private const val SEGMENT = 0x18538067L
        private const val INFO = 0x1549A966L
        private const val TIMECODE_SCALE = 0x2AD7B1L
        private const val TRACKS = 0x1654AE6BL
        private const val TRACK_ENTRY = 0xAEL
        private const val TRACK_NUMBER = 0xD7L
        private const val CODEC_ID = 0x86L
        private const val VIDEO = 0xE0L
        private const val PIXEL_WIDTH = 0xB0L
        private const val PIXEL_HEIGHT = 0xBAL
        private const val CLUSTER = 0x1F43B675L
        private const val TIMECODE = 0xE7L
        private const val SIMPLE_BLOCK = 0xA3L
        private const val BLOCK_GROUP = 0xA0L
        private const val BLOCK = 0xA1L
        private const val BLOCK_ADDITIONS = 0x75A1L
        private const val BLOCK_MORE = 0xA6L
        private const val BLOCK_ADD_ID = 0xEEL
        private const val BLOCK_ADDITIONAL = 0xA5L

        // Элементы, в которые спускаемся; остальные пропускаем по размеру.
        private val MASTERS = setOf(SEGMENT, INFO, TRACKS, CLUSTER, VIDEO)
    }

    private class Track(var number: Long = -1, var codec: String = "", var width: Int = 0, var height: Int = 0)

    private class Reader(val b: ByteArray) {
        var pos = 0
        var scaleNs = 1_000_000L          // TimecodeScale по умолчанию: 1 мс
        var clusterTc = 0L
        var track: Track? = null
        val raw = ArrayList<Triple<ByteArray, ByteArray?, Long>>()   // цвет, альфа, время в единицах scale

        fun read(): WebmAlpha? {
            walk(b.size)
            val t = track ?: return null
            if (raw.isEmpty() || t.width <= 0 || t.height <= 0) return null
            val first = raw.minOf { it.third }
            return WebmAlpha(t.width, t.height, raw.map { (c, a, tc) -> Frame(c, a, (tc - first) * scaleNs / 1000) })
        }

        /** EBML variable-size integer; [keepMarker] for element ids. -1 is the "unknown size" value. */
        fun vint(keepMarker: Boolean): Long {
            val first = b[pos].toInt() and 0xFF
            var len = 1
            while (len <= 8 && first and (0x80 shr (len - 1)) == 0) len++
            require(len <= 8) { "bad vint" }
            var v = (if (keepMarker) first else first and (0xFF shr len)).toLong()
            var allOnes = v == (0xFFL shr len)
            for (i in 1 until len) {
                val x = b[pos + i].toLong() and 0xFF
                if (x != 0xFFL) allOnes = false
                v = (v shl 8) or x
            }
            pos += len
            return if (!keepMarker && allOnes) -1 else v
        }

        fun uint(end: Int): Long {
            var v = 0L
            while (pos < end) v = (v shl 8) or (b[pos++].toLong() and 0xFF)
            return v
        }

        /** End of the element whose size was just read: unknown size runs to [end], more than [end] is an error. */
        fun endOf(size: Long, end: Int): Int {
            if (size < 0) return end
            require(pos + size <= end) { "truncated" }
            return (pos + size).toInt()
        }

        /** Reads the elements up to [end]. */
        fun walk(end: Int, entry: Track? = null) {
            while (pos < end) {
                val id = vint(true)
                val to = endOf(vint(false), end)
                when (id) {
                    in MASTERS -> { walk(to, entry); continue }
                    TRACK_ENTRY -> {
                        val t = Track()
                        walk(to, t)
                        // The first VP9 video track is the clip; other tracks are ignored.
                        if (track == null && t.codec == "V_VP9") track = t
                    }
                    TIMECODE_SCALE -> scaleNs = uint(to)
                    TRACK_NUMBER -> entry?.number = uint(to)
                    CODEC_ID -> entry?.codec = String(b, pos, to - pos, Charsets.US_ASCII).trimEnd('\u0000')
                    PIXEL_WIDTH -> entry?.width = uint(to).toInt()
                    PIXEL_HEIGHT -> entry?.height = uint(to).toInt()
                    TIMECODE -> clusterTc = uint(to)
                    SIMPLE_BLOCK -> block(to, null)
                    BLOCK_GROUP -> group(to)
                }
                pos = to
            }
        }

        /** BlockGroup: a Block and, for alpha clips, BlockAdditions with the alpha frame. */
        fun group(end: Int) {
            var blockAt = -1; var blockEnd = -1
            var alpha: ByteArray? = null
            fun children(to: Int) {
                while (pos < to) {
                    val id = vint(true)
                    val e = endOf(vint(false), to)
                    when (id) {
                        BLOCK -> { blockAt = pos; blockEnd = e }
                        BLOCK_ADDITIONS -> { children(e); continue }
                        BLOCK_MORE -> {
                            // BlockAddID defaults to 1, the id of the alpha channel.
                            var addId = 1L
                            var data: ByteArray? = null
                            while (pos < e) {
                                val cid = vint(true)
                                val ce = endOf(vint(false), e)
                                if (cid == BLOCK_ADD_ID) addId = uint(ce)
                                else if (cid == BLOCK_ADDITIONAL) data = b.copyOfRange(pos, ce)
                                pos = ce
                            }
                            if (addId == 1L && data != null) alpha = data
                        }
                    }
                    pos = e
                }
            }
            children(end)
            if (blockAt >= 0) { pos = blockAt; block(blockEnd, alpha) }
        }

        /** Block body: track number, 16-bit timecode relative to the cluster, flags, frame. */
        fun block(end: Int, alpha: ByteArray?) {
            val number = vint(false)
            val rel = ((b[pos].toInt() shl 8) or (b[pos + 1].toInt() and 0xFF)).toShort().toLong()
            val flags = b[pos + 2].toInt()
            pos += 3
            // VP9 in WebM is never laced; a laced block (flags bits 1-2) is not a single frame.
            if (number != track?.number || flags and 0x06 != 0) return
            raw += Triple(b.copyOfRange(pos, end), alpha, clusterTc + rel)
        }
    }
}
