/*
 * Runs on every captured microphone buffer. It either applies only gain, or, when dfn is on and
 * the model is ready, passes the frame through the native filter and then applies gain. Turning
 * dfn on, or initialising audio with dfn already on, starts a background model load. The loader
 * sets hop, frame and handle together under the object lock, and processAudio starts filtering
 * once handle is non-zero. release frees the context under the same lock, which the native calls
 * also hold, and a load that finishes after release frees what it made. Levels and error feed the
 * UI.
 */
package ru.garveto.next.call

import android.content.Context
import android.util.Log
import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Обработчик захвата микрофона: шумоподавление DeepFilterNet на устройстве и усиление.
 * Когда фильтр выключен или не загрузился, применяется только усиление.
 */
class DeepFilterProcessor(private val context: Context) : AudioProcessorInterface {

    override fun getName(): String = "garveto-mic"

    /** Включён ли DeepFilterNet; при включении загружается модель. */
    @Volatile var dfn = false
        set(value) {
            // Only enabling triggers a load. Disabling keeps the loaded model, so turning the
            // filter back on needs no reload.
            field = value
            if (value) ensureModel()
        }

    /** Усиление сигнала микрофона. */
    @Volatile var gain: Float = 1.0f

    /** Предел подавления DeepFilterNet (0…[DeepFilter.ATTEN_MAX_DB]). Применяется сразу, без перезагрузки. */
    @Volatile var attenDb: Float = DeepFilter.ATTEN_DEFAULT_DB.toFloat()
        set(value) {
            field = value
            // While handle is 0 the value is only stored. The loader reads it when it calls
            // nativeCreate.
            synchronized(this) { if (handle != 0L) DeepFilter.nativeSetAtten(handle, value) }
        }

    /** Последние уровни для UI [src, post] в диапазоне [0,1]; обновляется только при активном DeepFilterNet. */
    private val _levels = MutableStateFlow(0f to 0f)
    val levels: StateFlow<Pair<Float, Float>> = _levels.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    /** Если не null — причина, по которой DeepFilterNet не загрузился. */
    val error: StateFlow<String?> = _error.asStateFlow()

    @Volatile private var sampleRate = 0
    @Volatile private var handle = 0L
    private var hop = 0
    private var frame: ByteBuffer? = null   // постоянный нативный буфер фрейма
    private var loggedShape = false
    private var loading = false

    override fun isEnabled(): Boolean = true

    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        this.sampleRate = sampleRateHz
        if (dfn) ensureModel()   // dfn мог быть включён раньше
    }

    /** Загружает модель в фоновом потоке. */
    @Synchronized private fun ensureModel() {
        // Because the method is synchronized, repeated calls during loading or after success
        // return at once, so at most one loader thread runs.
        if (handle != 0L || loading) return
        if (!DeepFilter.available) {
            _error.value = "нет библиотеки"
            return
        }
        loading = true
        thread(name = "dfn-load") {
            // Любой сбой загрузки даёт 0.
            val b = runCatching {
                DeepFilter.nativeCreate(DeepFilter.modelFile(context).path, attenDb)
            }.getOrDefault(0L)
            // Синхронизировано с release().
            synchronized(this) {
                // release() ran during the load: the new context is freed, not kept.
                if (!loading) { if (b != 0L) DeepFilter.nativeFree(b); return@thread }
                loading = false
                if (b == 0L) {
                    _error.value = "модель не загрузилась"
                    return@thread
                }
                // The buffer holds hop 4-byte floats in native byte order, which is how
                // nativeProcess reads and writes it in place. Example: a hop of 480 gives a
                // 1920-byte buffer.
                hop = DeepFilter.nativeFrameLength(b)
                frame = ByteBuffer.allocateDirect(hop * 4)
                    .order(ByteOrder.nativeOrder())
                // handle is written last, and it is volatile. processAudio checks handle first, so
                // it never uses hop or frame before they are set.
                handle = b
                _error.value = null
                Log.i("NextNoise", "DeepFilterNet ready: hop=$hop")
            }
        }
    }

    override fun resetAudioProcessing(newRate: Int) {
        sampleRate = newRate
    }

    /**
     * Сэмплы буфера — float в масштабе 16-битного PCM [-32768, 32767]. DeepFilterNet применяется,
     * только когда длина кадра совпадает с его фреймом при 48 кГц; иначе только усиление.
     */
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val g = gain
        // The filter runs only at 48000 Hz. At any other rate, or before the model is ready, only
        // gain is applied.
        val useDfn = dfn && handle != 0L && sampleRate == 48000
        // A gain of exactly 1 with no filter leaves the buffer unchanged.
        if (!useDfn && g == 1.0f) return
        val fb = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        // A numBands of 0 counts as 1, and the count is capped at the floats actually present.
        // Example: 1 band and 480 frames in a buffer of 480 floats gives 480.
        val total = minOf(numBands.coerceAtLeast(1) * numFrames, fb.remaining())
        if (!loggedShape) {
            loggedShape = true
            Log.i(
                "NextNoise",
                "capture frame: rate=$sampleRate bands=$numBands frames=$numFrames floats=${fb.remaining()}",
            )
        }
        // The filter path needs exactly one native frame per buffer, and it touches only the first
        // hop floats. Any other frame count falls through to gain over all total samples.
        if (useDfn && numFrames == hop && fb.remaining() >= hop) {
            val f = frame ?: return
            val fv = f.asFloatBuffer()
            var rawPeak = 0f
            for (i in 0 until hop) {
                // фильтр ожидает сэмплы в диапазоне [-1, 1]
                val s = fb.get(i) / 32768f
                rawPeak = maxOf(rawPeak, abs(s))
                fv.put(i, s)
            }
            synchronized(this) { if (handle != 0L) DeepFilter.nativeProcess(handle, f) }   // на месте, в том же буфере
            var outPeak = 0f
            for (i in 0 until hop) {
                val s = (fv.get(i) * g).coerceIn(-1f, 1f)
                outPeak = maxOf(outPeak, abs(s))
                // Gain is applied after filtering and clipped to [-1, 1] before scaling back.
                // Example: a filtered 0.25 with gain 2 becomes 0.5 and is written as 16384.
                fb.put(i, s * 32768f)
            }
            // Both values are peaks of this frame alone. rawPeak is capped at 1 because input
            // floats may lie outside the PCM scale, while outPeak is already within 1 after
            // clipping.
            _levels.value = rawPeak.coerceAtMost(1f) to outPeak
        } else {
            // Без фильтра: только усиление
            for (i in 0 until total) {
                // Example: 20000 with gain 2 gives 40000, which is clipped to 32767.
                val v = (fb.get(i) * g).coerceIn(-32768f, 32767f)
                fb.put(i, v)
            }
        }
    }

    /** Освобождает нативный контекст; синхронизировано с загрузкой модели. */
    fun release() {
        // This shares the lock with the loader's final block, so release never runs between that
        // block's writes to hop, frame and handle.
        synchronized(this) {
            if (handle != 0L) DeepFilter.nativeFree(handle)
            handle = 0L
            frame = null
            loading = false
        }
    }
}
