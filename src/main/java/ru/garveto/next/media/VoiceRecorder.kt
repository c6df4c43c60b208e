package ru.garveto.next.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.UUID

/**
 * In-app voice recorder. Records AAC/m4a to a persistent file in the outgoing-media dir;
 * [level] reports mic loudness.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null
    private var startedAt = 0L
    val recording: Boolean get() = recorder != null
    /** Elapsed ms of the current take (0 when idle). */
    val elapsedMs: Long get() = if (recorder != null) SystemClock.elapsedRealtime() - startedAt else 0
    /** Live mic level 0…1. */
    fun level(): Float = runCatching { (recorder?.maxAmplitude ?: 0) / 32767f }.getOrDefault(0f).coerceIn(0f, 1f)

    @Throws(IOException::class)
    fun start() {
        check(recorder == null)
        val f = File(Outgoing.dir(context), "voice-${UUID.randomUUID()}.m4a")
        // The Context constructor exists only from API 31.
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(48_000)
            r.setAudioChannels(1)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(f.path)
            r.prepare()
            r.start()
        } catch (e: Exception) {
            r.release()
            f.delete()
            throw e
        }
        recorder = r; file = f; startedAt = SystemClock.elapsedRealtime()
    }

    /** Stop and hand off the recorded file + duration; null if the take was empty/failed. */
    fun stop(): Pair<File, Double>? {
        val r = recorder ?: return null
        val f = file
        // Read before recorder is cleared, since elapsedMs returns 0 once it is null.
        val dur = elapsedMs
        // State is cleared before stop, so the recorder is idle even if stop throws.
        recorder = null; file = null
        val ok = runCatching { r.stop() }.isSuccess   // stop() throws if nothing captured
        r.release()
        if (!ok || f == null || f.length() == 0L) { f?.delete(); return null }
        return f to dur / 1000.0
    }

    fun cancel() {
        val r = recorder ?: return
        recorder = null
        runCatching { r.stop() }
        r.release()
        file?.delete(); file = null
    }
}
