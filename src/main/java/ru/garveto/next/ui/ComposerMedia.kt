package ru.garveto.next.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import ru.garveto.next.AppGraph
import ru.garveto.next.R
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.OutgoingFile
import ru.garveto.next.media.VideoNoteRecorder
import ru.garveto.next.media.VoiceRecorder

@Composable
internal fun rememberVoiceController(graph: AppGraph, conversationId: String, notice: (String?) -> Unit): VoiceController {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on conversationId, so switching conversations builds a fresh controller.
    val controller = remember(conversationId) {
        VoiceController(
            ctx.applicationContext, graph, conversationId,
            VoiceRecorder(ctx.applicationContext), VideoNoteRecorder(ctx.applicationContext), scope, notice,
        )
    }
    // A recording still running is cancelled when the controller is replaced by a new key or leaves
    // composition.
    DisposableEffect(controller) { VoiceControllerDisposer(controller) }
    return controller
}

@Composable
internal fun rememberMicStarter(voice: VoiceController, notice: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.all { it }) {
            voice.start()
        } else {
            notice(
                if (voice.mode == VoiceController.Mode.VIDEO_NOTE) {
                    "Без доступа к камере и микрофону кружочек не записать. Разрешите их в настройках приложения."
                } else {
                    "Без доступа к микрофону голосовое не записать. Разрешите его в настройках приложения."
                },
            )
        }
    }
    return remember(ctx, voice, launcher) {
        {
            // A voice message needs only the microphone; a video note also needs the camera.
            val required = buildList {
                add(Manifest.permission.RECORD_AUDIO)
                if (voice.mode == VoiceController.Mode.VIDEO_NOTE) add(Manifest.permission.CAMERA)
            }
            // Only permissions not yet granted are requested. With none missing, recording starts
            // right away.
            val missing = required.filter {
                ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
            }
            if (missing.isEmpty()) {
                voice.start()
            } else {
                launcher.launch(missing.toTypedArray())
            }
        }
    }
}

@Composable
internal fun RecordButton(voice: VoiceController, onTap: () -> Unit) {
    val ctx = LocalContext.current
    val haptics = remember { HoldHaptics(ctx) }
    val scope = rememberCoroutineScope()
    val progress = remember { mutableFloatStateOf(0f) }
    val recording = voice.recording

    Box(
        Modifier.size(40.dp).pointerInput(voice) {
            // A tap stops a running recording and otherwise goes to onTap; holding fills the ring
            // and switches between voice and video note (or the camera while a video note records).
            while (true) recordGesture(scope, haptics, { if (voice.recording) voice.stop() else onTap() }, voice, progress)
        },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (recording) Palette.accent else ChatTokens.control)
                .border(1.dp, ChatTokens.edge, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (recording) {
                Box(Modifier.size(12.dp).clip(RoundedCornerShape(2.dp)).background(Palette.bg))
            } else if (voice.mode == VoiceController.Mode.VIDEO_NOTE) {
                Icon(
                    painterResource(R.drawable.ic_call_video), contentDescription = "Записать кружочек",
                    modifier = Modifier.size(18.dp), tint = Palette.text,
                )
            } else {
                Icon(
                    WebIcons.mic, contentDescription = "Записать голосовое",
                    modifier = Modifier.size(18.dp), tint = Palette.text,
                )
            }
        }
        if (progress.floatValue > 0f) {
            Canvas(Modifier.size(46.dp)) {
                drawArc(
                    color = Palette.text,
                    startAngle = -90f,
                    sweepAngle = progress.floatValue * 360f,
                    useCenter = false,
                    topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
                    size = Size(size.width - 4.dp.toPx(), size.height - 4.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}

/**
 * The recorder panel: the live recording state while [VoiceController.recording], or
 * the playable draft once recorded. Voice capture renders inline; video-note capture uses a
 * full-screen overlay.
 */
@Composable
internal fun VoiceRecorderPanel(voice: VoiceController) {
    val draft = voice.draft
    // Nothing to show with neither a recording nor a draft.
    if (!voice.recording && draft == null) return
    // While recording, the choice follows recordingKind; afterwards it follows the kind of the
    // draft's attachment.
    val video = if (voice.recording) {
        voice.recordingKind == VoiceController.Mode.VIDEO_NOTE
    } else {
        draft?.second?.attachment?.kind == Attachment.Kind.VIDEO_NOTE
    }
    if (video) {
        VideoNoteFullscreen(voice)
        return
    }

    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .padding(bottom = 8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ChatTokens.control)
            .border(1.dp, ChatTokens.edge, RoundedCornerShape(12.dp))
            .padding(10.dp),
    ) {
        if (voice.recording) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val blink = rememberInfiniteTransition(label = "rec")
                val rec by blink.animateFloat(
                    initialValue = 1f, targetValue = 0.25f,
                    animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "dot",
                )
                Box(Modifier.size(8.dp).alpha(rec).clip(CircleShape).background(Palette.text))
                Column(Modifier.padding(start = 8.dp).weight(1f)) {
                    Text(
                        "Идет запись голосового сообщения", fontSize = 13.sp, lineHeight = 17.sp,
                        fontWeight = FontWeight.SemiBold, color = Palette.text, maxLines = 2,
                    )
                    Text(formatDuration(voice.elapsedMs / 1000.0), fontSize = 11.sp, lineHeight = 15.sp, color = ChatTokens.meta)
                }
                PanelButton("Отмена", voice::cancel)
                Spacer(Modifier.width(4.dp))
                PanelButton("Остановить", voice::stop)
            }
        } else if (draft != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Предпросмотр голосового сообщения", fontSize = 13.sp, lineHeight = 17.sp,
                        fontWeight = FontWeight.SemiBold, color = Palette.text, maxLines = 2,
                    )
                    Text(
                        "Нажмите «Отправить» ниже, чтобы отправить", fontSize = 11.sp, lineHeight = 15.sp,
                        color = ChatTokens.meta, maxLines = 2,
                    )
                }
                Spacer(Modifier.width(8.dp))
                PanelButton("Удалить", voice::cancel)
            }
            Box(Modifier.padding(top = 8.dp).fillMaxWidth()) {
                VoiceRow(draft.second, voice.store, true)
            }
        }
    }
}

@Composable
private fun PanelButton(label: String, onClick: () -> Unit) {
    Box(
        Modifier
            .height(32.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, ChatTokens.edge, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, fontSize = 12.sp, color = Palette.text, maxLines = 1)
    }
}

@Composable
private fun VideoNoteFullscreen(voice: VoiceController) {
    val draft = voice.draft
    OverlayHost.Show {
        // Back cancels a recording or deletes the draft, the same as the panel buttons.
        BackHandler(onBack = VideoNoteFullscreenCancel(voice))
        val fade = remember { Animatable(0f) }
        LaunchedEffect(Unit) { animateAppear(fade) }
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // Swallows taps so they don't reach the screen underneath.
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .alpha(fade.value)
                .background(Color(0xFF090909))
                .windowInsetsPadding(WindowInsets.systemBars)
                .padding(12.dp),
        ) {
            VideoNoteBoxContent(voice, draft, fade)
        }
    }
}

@Composable
internal fun VideoNoteLivePreview(controller: VoiceController, diameter: Dp) {
    val owner = LocalLifecycleOwner.current
    var view by remember { mutableStateOf<PreviewView?>(null) }
    AndroidView(
        factory = { ctx ->
            PreviewView(ctx).apply {
                // COMPATIBLE renders through a TextureView, which honours the circular clip
                // applied below.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // Publishing the view into state re-keys the LaunchedEffect below, so binding
                // starts only once a PreviewView exists.
                view = this
            }
        },
        modifier = Modifier.size(diameter).clip(CircleShape),
    )
    LaunchedEffect(view) {
        view?.let { controller.startVideoWhenBound(owner, it) }
    }
}

@Composable
internal fun AttachMenu(
    graph: AppGraph,
    conversationId: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    caption: () -> String,
    onQueued: () -> Unit,
    notice: (String?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    fun handle(uris: List<Uri>) {
        // An empty list means the picker was closed without a choice.
        if (uris.isEmpty()) return
        notice("Подготовка файлов…")
        scope.launch {
            val files = ArrayList<OutgoingFile>()
            // Each URI is tried on its own. One that fails is skipped, and only the last error
            // message is kept.
            val failure = Ref.ObjectRef<String?>()
            withContext(Dispatchers.IO) { prepareUris(uris, files, ctx, failure) }
            // Nothing opened: show the last error, or a generic one if it had no message.
            if (files.isEmpty()) {
                notice(failure.element ?: "Файл не открылся")
                return@launch
            }
            val result = withContext(Dispatchers.Default) {
                // caption() is read here, at send time, after the files are prepared.
                sendPrepared(graph, conversationId, files, caption)
            }
            // A refusal with an empty reason is passed on as null.
            when (result) {
                is ChatRepository.SendResult.Queued -> {
                    onQueued()
                    // Reports a partial failure, or passes null when every file opened.
                    notice(failure.element)
                }
                is ChatRepository.SendResult.Refused -> notice(result.reason.ifEmpty { null })
            }
        }
    }

    // The picker returns at most 10 items.
    val pickVisual = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { handle(it) }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { handle(it) }
    AnimatedSheet(visible, onDismiss) {
        SheetAction("Фото или видео") {
            // The sheet is closed before the picker opens.
            onDismiss()
            pickVisual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
        }
        SheetAction("Файл") {
            onDismiss()
            pickFiles.launch(arrayOf("*/*"))
        }
    }
}
