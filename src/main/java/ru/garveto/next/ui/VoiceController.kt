/*
 * Drives hold-to-record voice notes and round video notes for one conversation, exposing Compose
 * state for the UI: mode, recording, elapsed time and draft. start begins voice capture at once. A
 * video note only begins after startVideoWhenBound binds the camera to a preview. While recording,
 * a ticker coroutine copies elapsed time from the active recorder every 200 ms. stop turns the
 * take into an OutgoingFile paired with a locally seeded MediaRef, held as the draft. send passes
 * the draft to the chat repository, and cancel deletes the draft's files.
 */
package ru.garveto.next.ui

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.LifecycleOwner
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.Outgoing
import ru.garveto.next.media.OutgoingFile
import ru.garveto.next.media.VideoNoteRecorder
import ru.garveto.next.media.VoiceRecorder

class VoiceController(
    private val context: Context,
    private val graph: AppGraph,
    private val conversationId: String,
    private val recorder: VoiceRecorder,
    val video: VideoNoteRecorder,
    private val scope: CoroutineScope,
    private val notice: (String?) -> Unit,
) {
    /**
     * Same store that localRef seeds, so a draft can be shown before upload.
     */
    val store by graph::media

    /**
     * Only changed by holdSwitch while idle with no draft.
     */
    var mode by mutableStateOf(Mode.VOICE)
        private set

    var recording by mutableStateOf(false)
        private set
    /**
     * mode is frozen here at start, so the ticker, stop and cancel address the recorder that
     * actually runs.
     */
    var recordingKind by mutableStateOf(Mode.VOICE)
        private set
    var elapsedMs by mutableLongStateOf(0L)
        private set
    private var binding = false          // привязка камеры уже идёт — повторно не запускаем

    /**
     * While non-null, start and mode switching are blocked until send or cancel clears it.
     */
    var draft by mutableStateOf<Pair<OutgoingFile, MediaRef>?>(null)
        private set

    private var ticker: Job? = null
    private var videoStartedAt = 0L

    fun start() {
        // One take at a time: a repeated start during recording or with a pending draft is
        // ignored.
        if (recording || draft != null) return
        notice(null)
        if (mode == Mode.VOICE) {
            // видеозапись запускается позже, в startVideoWhenBound
            try {
                recorder.start()
            } catch (e: Exception) {
                notice("Не удалось включить микрофон")
                return
            }
        }
        recordingKind = mode
        recording = true
        videoStartedAt = 0L
        // The loop exits at its next 200 ms check once recording turns false, even if nobody
        // cancels the job, as after a camera failure.
        ticker = scope.launch {
            while (recording) {
                elapsedMs = if (recordingKind == Mode.VOICE) recorder.elapsedMs else video.elapsedMs
                delay(200)
            }
        }
    }

    // Привязывает камеру к превью и, если запись кружка всё ещё идёт, начинает её.
    fun startVideoWhenBound(owner: LifecycleOwner, view: PreviewView) {
        // The same checks run again inside the coroutine because bind suspends. If the user stops
        // meanwhile, the camera gets bound but recording never starts.
        if (!recording || recordingKind != Mode.VIDEO_NOTE) return
        if (video.active || binding) return // камера уже работает или привязывается
        binding = true
        graph.scope.launch(Dispatchers.Main) {
            try {
                video.bind(owner, view)
                if (recording && recordingKind == Mode.VIDEO_NOTE) {
                    video.start()
                    videoStartedAt = SystemClock.elapsedRealtime()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Ошибку камеры пишем в лог и показываем пользователю, запись прекращаем.
                Log.w("NextVideoNote", "camera start failed: ${e.javaClass.simpleName}: ${e.message?.take(300)}")
                // Clearing recording ends the ticker loop. It also makes a later stop return
                // early.
                recording = false
                notice("Не удалось включить камеру")
            } finally {
                binding = false
            }
        }
    }

    /**
     * During voice recording this does nothing. During a video note it flips the camera, and when
     * idle it toggles mode.
     */
    fun holdSwitch() {
        if (recording && recordingKind == Mode.VIDEO_NOTE) video.switchCamera()
        else if (!recording && draft == null) mode = if (mode == Mode.VOICE) Mode.VIDEO_NOTE else Mode.VOICE
    }

    fun stop() {
        if (!recording) return
        // Captured before recording is cleared, which stop and cancel both key on.
        val kind = recordingKind
        recording = false
        ticker?.cancel()
        if (kind == Mode.VOICE) {
            // длительность берётся до stop(), пока запись ещё идёт
            val durationMs = recorder.elapsedMs
            val result = recorder.stop()
            if (result == null) {
                notice("Запись не получилась")
                return
            }
            if (durationMs < MIN_NOTE_MS) {
                result.first.delete()
                return
            }
            makeDraft(
                Outgoing.describe(
                    context, result.first,
                    "voice-${System.currentTimeMillis()}.m4a", "audio/mp4",
                    Attachment.Kind.VOICE, result.second,
                ),
            )
            return
        }

        // The video path suspends in a coroutine, so the draft appears only after stop has
        // returned.
        scope.launch {
            val result = video.stop()
            video.release()
            if (result == null) {
                notice("Запись не получилась")
                return@launch
            }
            // The duration is scaled as seconds, so 0.5 gives 500 and is dropped, while 1 gives
            // 1000 and is kept.
            if (result.second * 1000 < MIN_NOTE_MS) {
                result.first.delete()
                return@launch
            }
            // Poster extraction and file description run off the main thread. A null poster simply
            // leaves the note without one.
            val out = withContext(Dispatchers.IO) {
                val posterFile = VideoNoteRecorder.poster(result.first)?.let { poster ->
                    Outgoing.describe(
                        context, poster, poster.name, "image/jpeg", Attachment.Kind.PHOTO,
                    )
                }
                val described = Outgoing.describe(
                    context, result.first,
                    "video-note-${System.currentTimeMillis()}.mp4", "video/mp4",
                    Attachment.Kind.VIDEO_NOTE,
                )
                // Постер прикладывается к кружку.
                OutgoingFile(
                    described.file, described.name, described.mime, described.kind,
                    described.width, described.height, described.durationSec,
                    described.inlinePreview, posterFile,
                )
            }
            makeDraft(out)
        }
    }

    private fun makeDraft(out: OutgoingFile) {
        draft = out to localRef(out)
    }

    // Черновик показывается из локального файла: MediaStore засевается им же под временным id.
    private fun localRef(out: OutgoingFile): MediaRef {
        // A random id gives each draft, and each draft poster, its own key in the media store.
        val draftId = "draft-${UUID.randomUUID()}"
        graph.media.seed(draftId, out.file)
        // The poster gets its own seeded ref through this same method.
        return MediaRef(
            Attachment(
                draftId,
                null,
                out.mime,
                out.name,
                out.file.length(),
                out.kind,
                true,
                out.width,
                out.height,
                out.durationSec,
                null,
                null,
                JsonObject(emptyMap()),
            ),
            emptyList(),
            emptyList(),
            out.poster?.let { localRef(it) },
        )
    }

    fun cancel() {
        if (recording) {
            // Voice takes are cancelled through the recorder, while video is only released.
            if (recordingKind == Mode.VOICE) recorder.cancel() else video.release()
            recording = false
            ticker?.cancel()
        }
        // Files are deleted only when a draft exists; a take cancelled mid-recording has no draft
        // yet.
        draft?.first?.let {
            it.file.delete()
            it.poster?.file?.delete()
        }
        draft = null
    }

    fun send() {
        val d = draft ?: return
        // Cleared before sending, so a repeated send does nothing. A Refused result with an empty
        // reason shows no notice.
        draft = null
        when (val result = graph.chats.sendMedia(conversationId, listOf(d.first), "")) {
            is ChatRepository.SendResult.Queued -> notice(null)
            is ChatRepository.SendResult.Refused -> if (result.reason.isNotEmpty()) notice(result.reason)
        }
    }
    private companion object {
        // Записи короче секунды отбрасываются.
        const val MIN_NOTE_MS = 1_000L
    }

    enum class Mode { VOICE, VIDEO_NOTE }
}
