/*
 * Records round video notes with CameraX. bind fetches the camera provider once, builds a reusable
 * VideoCapture and a fresh Preview, then rebind attaches both to the stored lifecycle owner on the
 * chosen lens. start writes a persistent audio recording to a new file and creates a deferred that
 * the Finalize event completes; stop waits on that deferred before keeping or deleting the file.
 * bind must run before start, and release clears the owner so later rebinds do nothing.
 */
package ru.garveto.next.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.ExperimentalPersistentRecording
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * In-app round video-note camera. Binds CameraX Preview + VideoCapture to the owning
 * LifecycleOwner and records a front/rear MP4 with audio to a persistent file in the
 * outgoing-media dir. Switch camera live; [stop] returns the file and its duration,
 * or null when the take failed.
 */
@OptIn(ExperimentalPersistentRecording::class)
class VideoNoteRecorder(private val context: Context) {
    /**
     * Flipped by switchCamera, and also by rebind when the requested lens is missing, so it names
     * the lens actually bound.
     */
    var front = true
        private set
    val active: Boolean get() = recording != null
    /** ms the current take has run (0 when idle). */
    val elapsedMs: Long get() = if (recording != null) SystemClock.elapsedRealtime() - startedAt else 0

    private var provider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var preview: Preview? = null
    private var recording: Recording? = null
    private var file: File? = null
    private var startedAt = 0L
    private var owner: LifecycleOwner? = null
    private var finalized: CompletableDeferred<Boolean>? = null

    /** Bind the camera to the lifecycle owner, feeding `view` (the PreviewView). */
    suspend fun bind(lifecycleOwner: LifecycleOwner, view: PreviewView) {
        // The provider is cached, so awaitProvider runs only on the first bind.
        val cameraProvider = provider ?: awaitProvider().also { provider = it }
        owner = lifecycleOwner
        // The video capture is created once and reused on later binds.
        if (videoCapture == null) {
            // SD is tried first, then HD, then LOWEST; if none is supported, the fallback picks a
            // quality above SD, or else below it.
            val rec = Recorder.Builder()
                .setQualitySelector(
                    QualitySelector.fromOrderedList(
                        listOf(Quality.SD, Quality.HD, Quality.LOWEST),
                        FallbackStrategy.higherQualityOrLowerThan(Quality.SD),
                    ),
                )
                .build()
            videoCapture = VideoCapture.withOutput(rec)
        }
        // Rebuilt on every bind so frames go to the view passed this time.
        preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
        rebind(cameraProvider)
    }

    private fun rebind(cameraProvider: ProcessCameraProvider) {
        // Before bind or after release there is no owner, so nothing is rebound.
        val lifecycle = owner ?: return
        cameraProvider.unbindAll()
        var selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        // A hasCamera failure counts as the lens being absent.
        val available = runCatching { cameraProvider.hasCamera(selector) }.getOrDefault(false)
        // The other lens is used without checking it: asking for front on a device with only a
        // back camera sets front to false and binds the back camera.
        if (!available) {
            front = !front
            selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        }
        cameraProvider.bindToLifecycle(lifecycle, selector, preview, videoCapture)
    }

    fun start() {
        // Throws IllegalStateException if a take is already running.
        check(recording == null)
        val vc = videoCapture ?: error("camera not bound")
        val f = File(Outgoing.dir(context), "video-note-${UUID.randomUUID()}.mp4")
        val done = CompletableDeferred<Boolean>()
        finalized = done
        // A persistent recording keeps running across the rebinds done by switchCamera. On
        // Finalize, the take counts as good when there is no error, or when there is an error but
        // the file already has bytes.
        recording = vc.output
            .prepareRecording(context, FileOutputOptions.Builder(f).build())
            .withAudioEnabled()
            .asPersistentRecording()
            .start(ContextCompat.getMainExecutor(context)) { event ->
                if (event is VideoRecordEvent.Finalize) done.complete(!event.hasError() || f.length() > 0)
            }
        file = f
        startedAt = SystemClock.elapsedRealtime()
    }

    /** Flip front/rear live (rebind while the capture object is reused). */
    fun switchCamera() {
        front = !front
        provider?.let { runCatching { rebind(it) } }
    }

    /** Stop the take and hand off the file + duration; null when it failed. */
    suspend fun stop(): Pair<File, Double>? {
        val rec = recording ?: return null
        // Read before recording is cleared, because elapsedMs returns 0 once recording is null.
        val dur = elapsedMs
        recording = null
        rec.stop()
        // Suspends until the Finalize event on the main executor completes the deferred.
        val ok = finalized?.await() ?: false
        val f = file
        file = null
        if (!ok || f == null || f.length() == 0L) { f?.delete(); return null }
        // Converts milliseconds to seconds, e.g. 4250 ms gives 4.25.
        return f to dur / 1000.0
    }

    fun cancel() {
        // Unlike stop, this does not wait for finalization before deleting the file.
        recording?.stop(); recording = null
        file?.delete(); file = null
    }

    fun release() { cancel(); provider?.unbindAll(); owner = null }

    /** A frame of a finished take as a square 320×320 JPEG thumbnail. */
    companion object {
        fun poster(video: File): File? {
            val mmr = MediaMetadataRetriever()
            return try {
                mmr.setDataSource(video.path)
                // The time is in microseconds, and the nearest sync frame is taken. With no frame,
                // no poster is made.
                val frame = mmr.getFrameAtTime(100_000 /* 0.1s */, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
                // Centre crop: a 640×480 frame gives edge 480, x 80 and y 0.
                val edge = minOf(frame.width, frame.height)
                val x = (frame.width - edge) / 2
                val y = (frame.height - edge) / 2
                val square = Bitmap.createBitmap(frame, x, y, edge, edge)
                val out = Bitmap.createScaledBitmap(square, 320, 320, true)
                val jpg = File(video.parentFile, "video-note-poster-${System.currentTimeMillis()}.jpg")
                FileOutputStream(jpg).use { out.compress(Bitmap.CompressFormat.JPEG, 84, it) }
                jpg
            } catch (e: Exception) {
                null
            } finally {
                runCatching { mmr.release() }
            }
        }
    }

    private suspend fun awaitProvider(): ProcessCameraProvider {
        val fut = ProcessCameraProvider.getInstance(context)
        val deferred = CompletableDeferred<ProcessCameraProvider>()
        // Turns the provider future into a deferred on the main executor, so a failure is rethrown
        // from await.
        fut.addListener({ runCatching { fut.get() }.onSuccess { deferred.complete(it) }.onFailure { deferred.completeExceptionally(it) } }, ContextCompat.getMainExecutor(context))
        return deferred.await()
    }
}
