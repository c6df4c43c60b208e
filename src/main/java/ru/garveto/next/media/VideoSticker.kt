/*
 * Plays a VP9 clip whose frames carry separate colour and optional alpha streams: one or two
 * MediaCodec decoders turn each compressed frame into a YUV Image, which is scaled by nearest
 * neighbour into an ARGB pixel array and written into the next bitmap of a ring handed to the
 * callback on the clip's timing. playWebmAlpha drives the loop, decoder builds and starts each
 * codec, decodeOne pushes one frame and pulls one image, then toRgb fills the colour and
 * applyAlpha the top byte. The shared softwareOnly flag, once set after a decoder failure, makes
 * decoder create later codecs by the name that softwareVp9 finds.
 */
package ru.garveto.next.media

import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// После сбоя аппаратного декодера создаём только программный VP9
@Volatile private var softwareOnly = false

/**
 * Проигрывает WebM с альфой покадрово через MediaCodec в кольцо битмапов [out].
 * Кадр берём как [android.media.Image] (YUV), переводим в RGB с учётом stride/subsampling,
 * а прозрачность подставляем из отдельного альфа-потока.
 * Клип крутится по кругу, пока корутина активна.
 */
suspend fun playWebmAlpha(clip: WebmAlpha, out: Array<Bitmap>, onFrame: (Bitmap) -> Unit) {
    val dec = decoder(clip) ?: return
    val adec = if (clip.frames.any { it.alpha != null }) decoder(clip) else null
    val w = out[0].width
    val h = out[0].height
    val px = IntArray(w * h)
    // ближайшие соседи: индексы исходных пикселей под размер выхода
    val sx = IntArray(w) { clip.width * it / w }
    val sy = IntArray(h) { clip.height * it / h }
    var idx = 0
    var fallback = false
    try {
        main@ while (coroutineContext.isActive) {
            // Frame timestamps are measured from this moment, which is reset on each pass through
            // the clip.
            var start = System.nanoTime()
            for (f in clip.frames) {
                if (!coroutineContext.isActive) break@main
                if (MotionQuiet.quiet) {
                    // анимации приглушены: ждём, а отсчёт клипа сдвигаем на время паузы
                    val pausedAt = System.nanoTime()
                    while (MotionQuiet.quiet && coroutineContext.isActive) delay(32)
                    // Moving start forward by the pause length keeps later frames from all being
                    // overdue once the pause ends.
                    start += System.nanoTime() - pausedAt
                }
                // If the colour frame yields no image, the frame is skipped: no bitmap is written
                // and idx does not advance.
                if (!decodeOne(dec, f.color, f.timeUs) { toRgb(it, px, w, h, sx, sy) }) continue
                val ac = f.alpha
                if (adec != null && ac != null) {
                    decodeOne(adec, ac, f.timeUs) { applyAlpha(it, px, w, h, sx, sy) }
                } else {
                    // toRgb leaves the top byte zero, so this sets full opacity.
                    for (i in px.indices) px[i] = px[i] or (0xFF shl 24)
                }
                val bm = out[idx]
                bm.setPixels(px, 0, w, 0, 0, w, h)
                // Example: timeUs 40000 means a 40 ms deadline; if 15 ms have passed, the wait is
                // 25 ms, and a late frame gets no delay.
                val waitMs = f.timeUs / 1000 - (System.nanoTime() - start) / 1_000_000
                if (waitMs > 0) delay(waitMs)
                onFrame(bm)
                // Each bitmap is rewritten only after out.size further frames.
                idx = (idx + 1) % out.size
            }
            // Flushing drops buffers still queued in the codecs before the clip restarts from its
            // first frame.
            dec.flush(); adec?.flush()
        }
    } catch (e: IllegalStateException) {
        // Декодер может упасть с IllegalStateException. Один раз переключаемся на программный
        // VP9 и перезапускаем проигрывание; если он уже был выбран — просто прекращаем.
        Log.w("VideoSticker", "декодер остановлен: ${e.message}")
        // The restart happens only if the software codec was not already in use and the coroutine
        // is still active.
        fallback = !softwareOnly && coroutineContext.isActive
        if (fallback) softwareOnly = true
    } finally {
        runCatching { dec.stop() }; dec.release()
        if (adec != null) { runCatching { adec.stop() }; adec.release() }
    }
    // softwareOnly is now true, so this restart cannot trigger another.
    if (fallback) playWebmAlpha(clip, out, onFrame)
}

/**
 * Any failure, including an empty frame list from first() or no software VP9, yields null.
 */
private fun decoder(clip: WebmAlpha): MediaCodec? = runCatching {
    val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, clip.width, clip.height)
    f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
    // Входной буфер под самый большой кадр (цвет или альфа) с запасом
    var peak = clip.frames.first().let { maxOf(it.color.size, it.alpha?.size ?: 0) }
    for (fr in clip.frames) peak = maxOf(peak, maxOf(fr.color.size, fr.alpha?.size ?: 0))
    // Example: a largest frame of 30000 bytes gives a max input size of 31024.
    f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, peak + 1024)
    val codec = if (softwareOnly) {
        MediaCodec.createByCodecName(
            softwareVp9() ?: error("нет программного VP9")
        )
    } else MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP9)
    try {
        codec.configure(f, null, null, 0)
        codec.start()
    } catch (e: Exception) {                          // configure/start не вышли —
        codec.release(); throw e                      // кодек иначе бы нигде не закрылся
    }
    codec
}.getOrNull()

private fun softwareVp9(): String? {
    val vp9 = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        .filter { !it.isEncoder &&
            it.supportedTypes.any { t -> t.equals(MediaFormat.MIMETYPE_VIDEO_VP9, true) } }
    // On API 29+ the codec's own flag is used, below that known software name prefixes; the first
    // match wins.
    val sw = vp9.firstOrNull { if (Build.VERSION.SDK_INT >= 29) it.isSoftwareOnly
        else it.name.startsWith("c2.android") || it.name.startsWith("OMX.google") }
    return sw?.name
}

/**
 * Up to 50 rounds, each waiting up to 2 ms for input and 4 ms for output; the input is queued
 * once, and the first output buffer that appears is used. Returns true only if an image reached
 * use.
 */
private fun decodeOne(codec: MediaCodec, data: ByteArray, ptsUs: Long, use: (Image) -> Unit): Boolean {
    val info = MediaCodec.BufferInfo()
    var sent = false
    repeat(50) {
        if (!sent) {
            val i = codec.dequeueInputBuffer(2_000)
            if (i >= 0) {
                val buf = codec.getInputBuffer(i)!!
                buf.clear(); buf.put(data)
                codec.queueInputBuffer(i, 0, data.size, ptsUs, 0)
                sent = true
            }
        }
        val o = codec.dequeueOutputBuffer(info, 4_000)
        if (o >= 0) {
            val img = codec.getOutputImage(o)
            if (img != null) use(img)
            img?.close()
            codec.releaseOutputBuffer(o, false)
            return img != null
        }
    }
    return false
}

private fun toRgb(img: Image, px: IntArray, w: Int, h: Int, sx: IntArray, sy: IntArray) {
    val p = img.planes
    val yP = p[0]; val uP = p[1]; val vP = p[2]
    val yB = yP.buffer; val uB = uP.buffer; val vB = vP.buffer
    val yStride = yP.rowStride; val uStride = uP.rowStride; val uPs = uP.pixelStride
    val vStride = vP.rowStride; val vPs = vP.pixelStride
    for (y in 0 until h) {
        val Y = sy[y]
        // 4:2:0 chroma has one sample per 2×2 luma block, hence halving both coordinates;
        // pixelStride covers both planar and interleaved chroma.
        val ur = Y shr 1
        for (x in 0 until w) {
            val X = sx[x]
            var yy = (yB.get(Y * yStride + X).toInt() and 0xFF) - 16
            val uu = (uB.get(ur * uStride + (X shr 1) * uPs).toInt() and 0xFF) - 128
            val vv = (vB.get(ur * vStride + (X shr 1) * vPs).toInt() and 0xFF) - 128
            // Limited-range integer conversion scaled by 256: Y=16 and U=V=128 give 0 (black), and
            // Y=235 gives (219·298+128)>>8 = 255 (white).
            yy *= 298
            val r = (yy + 409 * vv + 128) shr 8
            val g = (yy - 100 * uu - 208 * vv + 128) shr 8
            val b = (yy + 516 * uu + 128) shr 8
            px[y * w + x] = (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
        }
    }
}

/**
 * Only the luma plane of the alpha decode is read, indexed with the same scaling tables as the
 * colour frame.
 */
private fun applyAlpha(img: Image, px: IntArray, w: Int, h: Int, sx: IntArray, sy: IntArray) {
    val p = img.planes[0]
    val buf = p.buffer
    val stride = p.rowStride
    for (y in 0 until h) {
        val row = sy[y] * stride
        for (x in 0 until w) {
            // прозрачность берётся из яркостной плоскости альфа-потока
            val a = buf.get(row + sx[x]).toInt() and 0xFF
            val i = y * w + x
            // This keeps the RGB bits and replaces only the alpha byte.
            px[i] = (a shl 24) or (px[i] and 0x00FFFFFF)
        }
    }
}
