/*
 * Renders chat attachments with Compose: photo and video tiles, voice rows with a seekable
 * waveform, round video notes, file rows, and a fullscreen viewer. Each composable collects the
 * MediaStore progress map and, while an entry exists for its mediaId, replaces its play glyph or
 * type label with a progress ring. Small Canvas helpers draw the glyphs, the ring and the
 * waveform, and two formatters build the duration and size labels. Each ExoPlayer is created
 * inside remember and released by a DisposableEffect. The viewer plays an uncached video through
 * RangeDataSource over the store's reader.
 */
package ru.garveto.next.ui

import android.graphics.Bitmap
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.input.pointer.pointerInput
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore
import ru.garveto.next.media.RangeDataSource
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Compact size for the visual (photo/video) tile inside a bubble. */
fun visualSize(a: Attachment, maxW: Dp = 260.dp): Pair<Dp, Dp> {
    // A non-positive aspect falls back to 1, so the division below never divides by zero. Example:
    // aspect 0.5 with maxW 260 gives h = 520, which is capped to 340, and then w = 170.
    val ar: Float = a.aspect.takeIf { it > 0f } ?: 1f
    var w = maxW
    var h = w / ar
    val maxH = 340.dp
    if (h > maxH) { h = maxH; w = h * ar }
    // The minimums are applied after the height cap, so they can change the shape. Example: aspect
    // 4 gives h = 65, which is raised to 120 while w stays 260.
    if (h < 120.dp) h = 120.dp
    if (w < 140.dp) w = 140.dp
    return w to h
}

fun isVisual(ref: MediaRef) = ref.attachment.kind == Attachment.Kind.PHOTO || ref.attachment.kind == Attachment.Kind.VIDEO

/**
 * Stacks up to four layers in a clipped, clickable box: a local preview bitmap, the Coil photo,
 * video overlays (play badge and duration), and a progress ring. Which layers appear depends on
 * the kind, on whether the media was cached at first composition, and on whether Coil has finished
 * loading.
 */
@Composable
fun VisualTile(ref: MediaRef, store: MediaStore, width: Dp, height: Dp, shape: RoundedCornerShape, onOpen: () -> Unit) {
    val a = ref.attachment
    val progress by store.progress.collectAsState()
    // Small local preview, read synchronously.
    val synchronousPreview = remember(ref.mediaId) { store.preview(ref) }
    // A video without a local preview gets a thumbnail frame in the background.
    val preview by produceState<Bitmap?>(initialValue = null, ref.mediaId) {
        // This runs only for a video with no synchronous preview. Photos leave this value null,
        // and it is recomputed when mediaId changes.
        if (synchronousPreview == null && a.kind == Attachment.Kind.VIDEO) value = store.videoThumb(ref)
    }
    // This is sampled once per mediaId. A download that finishes later does not change it, so the
    // crossfade and the preview suppression stay as first decided.
    val cachedAtStart = remember(ref.mediaId) { store.cached(ref) != null }
    val localPreview = synchronousPreview ?: preview
    // A photo that is already cached is shown by Coil alone, without the local preview.
    val localPreviewSource = localPreview.takeUnless { cachedAtStart && a.kind == Attachment.Kind.PHOTO }
    // Coil's onSuccess sets this flag, and the flag then drops the preview layer. It starts again
    // at false for each new mediaId.
    val displayedPhotoLoaded = remember(ref.mediaId) { androidx.compose.runtime.mutableStateOf(false) }
    Box(modifier = Modifier.size(width, height).clip(shape).background(UiTokens.mediaPlaceholder).clickable(onClick = onOpen)
        .semantics { contentDescription = if (a.kind == Attachment.Kind.VIDEO) "Видео" else "Фото" }, contentAlignment = Alignment.Center) {
        // The local preview stays underneath until the full photo has loaded.
        if (localPreviewSource != null && !displayedPhotoLoaded.value) {
            val previewImage = localPreviewSource.asImageBitmap()
            // Blur is used only for a synchronous preview, and only on API 31+, because
            // Modifier.blur has no effect on older Android versions.
            val synchronousPhotoLayer = synchronousPreview != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            val previewBaseModifier = Modifier.fillMaxSize()
            val previewModifier = if (synchronousPhotoLayer) previewBaseModifier.blur(14.dp) else previewBaseModifier
            Image(
                bitmap = previewImage,
                contentDescription = null,
                modifier = previewModifier,
                contentScale = ContentScale.Crop
            )
        }
        if (a.kind == Attachment.Kind.PHOTO) {
            // The request passes the MediaRef itself as its data, not a URL or file.
            coil.compose.AsyncImage(
                model = coil.request.ImageRequest.Builder(LocalContext.current)
                    .data(ref)
                    // No crossfade for a photo that was already cached.
                    .crossfade(if (cachedAtStart) 0 else 180)
                    .build(),
                contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                onSuccess = { displayedPhotoLoaded.value = true }
            )
        }
        // Any entry in the progress map means a download is running. The entry's value is the
        // fraction passed to the ring.
        val isLoading = progress[ref.mediaId] != null
        if (a.kind == Attachment.Kind.VIDEO) {
            Box(Modifier.size(48.dp).clip(CircleShape).background(androidx.compose.ui.graphics.Color(0x99000000)), contentAlignment = Alignment.Center) { PlayGlyph(Modifier.size(18.dp), androidx.compose.ui.graphics.Color.White) }
            if (a.durationSec > 0) Pill(formatDuration(a.durationSec), Modifier.align(Alignment.TopStart).padding(6.dp))
        }
        if (isLoading) ProgressRing(progress[ref.mediaId]!!, Modifier.size(48.dp))
    }
}

/**
 * Draws a small white 11sp label on a rounded, semi-transparent black background. It is used for
 * the duration badges.
 */
@Composable fun Pill(text: String, modifier: Modifier = Modifier) { Text(text, modifier = modifier.background(androidx.compose.ui.graphics.Color(0x8C000000), RoundedCornerShape(10.dp)).padding(horizontal = 6.dp, vertical = 2.dp), color = androidx.compose.ui.graphics.Color.White, fontSize = 11.sp) }

@Composable
private fun PlayGlyph(modifier: Modifier, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.White) {
    Canvas(modifier) {
        // The triangle's left edge is inset 20% of the width, and its tip touches the right edge
        // at mid-height.
        val p = Path().apply { moveTo(size.width * 0.20f, 0f); lineTo(size.width, size.height / 2f); lineTo(size.width * 0.20f, size.height); close() }
        drawPath(p, color)
    }
}

@Composable
private fun PauseGlyph(modifier: Modifier, color: androidx.compose.ui.graphics.Color) {
    Canvas(modifier) {
        // Each bar is 30% of the width, one at 12% and one at 58%. That leaves a 16% gap between
        // them and 12% margins on both sides.
        val barWidth = size.width * 0.30f
        drawRect(color, Offset(size.width * 0.12f, 0f), Size(barWidth, size.height))
        drawRect(color, Offset(size.width * 0.58f, 0f), Size(barWidth, size.height))
    }
}

@Composable
private fun ProgressRing(fraction: Float, modifier: Modifier) {
    Canvas(modifier) {
        drawCircle(androidx.compose.ui.graphics.Color(0x99000000))
        // The sweep is clamped to between 3% and 100% of a full turn, so zero progress still shows
        // a sliver. Example: 0 gives 10.8°, and 0.5 gives 180° starting from 12 o'clock. The arc
        // is inset 6dp on each side.
        drawArc(androidx.compose.ui.graphics.Color.White, startAngle = -90f, sweepAngle = 360f * kotlin.math.min(kotlin.math.max(fraction, 0.03f), 1f), useCenter = false, topLeft = Offset(6.dp.toPx(), 6.dp.toPx()), size = Size(size.width - 12.dp.toPx(), size.height - 12.dp.toPx()), style = Stroke(width = 2.5.dp.toPx()))
    }
}

/**
 * Seconds are truncated, negatives become 0, and minutes are not wrapped into hours. Example:
 * 3725.9 gives "62:05".
 */
fun formatDuration(sec: Double): String { val s = kotlin.math.max(0, sec.toInt()); return "%d:%02d".format(Locale.US, s / 60, s % 60) }

/**
 * Uses binary units. KB is integer division and MB and GB have one decimal. Example: 1536 gives "1
 * КБ", and 1572864 gives "1.5 МБ".
 */
private fun formatSize(bytes: Long): String = when {
    bytes >= 1024L * 1024L * 1024L -> "%.1f ГБ".format(Locale.US, bytes / (1024.0 * 1024.0 * 1024.0))
    bytes >= 1024L * 1024L -> "%.1f МБ".format(Locale.US, bytes / (1024.0 * 1024.0))
    bytes >= 1024L -> "${bytes / 1024} КБ"
    else -> "$bytes Б"
}

/**
 * Shows a play/pause control, a waveform and a time label for one voice message. Playback state
 * comes from the shared VoicePlayer. Position is polled locally while this row plays. Dragging the
 * waveform overrides the shown fraction through dragFraction.
 */
@Composable
fun VoiceRow(ref: MediaRef, store: MediaStore, fullWidth: Boolean = false) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress by store.progress.collectAsState()
    // A row counts as current only when VoicePlayer's playingId equals this mediaId. All other
    // rows show as stopped.
    val isCurrent = VoicePlayer.playingId == ref.mediaId
    val isPlaying = isCurrent && VoicePlayer.isPlaying
    val positionMs = remember { androidx.compose.runtime.mutableLongStateOf(0L) }
    // This starts from the attachment's metadata and is replaced by the player's duration whenever
    // that is positive.
    val durationMs = remember { androidx.compose.runtime.mutableLongStateOf((ref.attachment.durationSec * 1000).toLong()) }
    // The effect restarts whenever this row becomes or stops being current, or the player starts
    // or stops. It polls every 100 ms only while this row plays. Pausing keeps the position;
    // losing current status resets it to 0.
    LaunchedEffect(isCurrent, VoicePlayer.isPlaying) {
        while (isCurrent && VoicePlayer.isPlaying) {
            positionMs.longValue = VoicePlayer.position(); val duration = VoicePlayer.duration(); if (duration > 0) durationMs.longValue = duration
            delay(100)
        }
        if (!isCurrent) positionMs.longValue = 0L
    }
    // This is non-null only during a drag on the waveform. While set, it wins over the polled
    // position.
    val dragFraction = remember { androidx.compose.runtime.mutableStateOf<Float?>(null) }

    // Loads the voice file and hands it to block; a failed load shows a toast.
    fun withFile(block: (File) -> Unit): Job = voiceRowWithFile(scope, store, ref, context, block)

    Row((if (fullWidth) Modifier else Modifier.widthIn(220.dp, 300.dp)).fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(UiTokens.voiceWrap).padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A tap first gets the file through withFile, then toggles playback for this mediaId.
        Box(Modifier.size(34.dp).clip(CircleShape).border(1.dp, UiTokens.hairlineStrong, CircleShape).clickable { withFile { VoicePlayer.toggle(context, ref.mediaId, it) } }, contentAlignment = Alignment.Center) {
            val isLoading = progress[ref.mediaId] != null
            when {
                isLoading -> ProgressRing(progress[ref.mediaId]!!, Modifier.size(34.dp))
                isPlaying -> PauseGlyph(Modifier.size(12.dp), Palette.text)
                else -> PlayGlyph(Modifier.size(13.dp).padding(start = 2.dp), Palette.text)
            }
        }
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            // Example: a position of 15000 ms in a duration of 60000 ms gives 0.25. A zero
            // duration shows 0.
            val shownFraction = dragFraction.value ?: if (durationMs.longValue > 0) (positionMs.longValue.toFloat() / durationMs.longValue).coerceIn(0f, 1f) else 0f
            Waveform(ref.mediaId, shownFraction, Modifier.fillMaxWidth().height(22.dp).pointerInput(ref.mediaId) {
                awaitEachGesture { voiceRowDrag(dragFraction, context, ref, durationMs, positionMs, scope, store) }
            })
            // Elapsed time is shown only while this row is current and has advanced past 0.
            // Otherwise the total duration is shown.
            val shownMs = if (isCurrent && positionMs.longValue > 0) positionMs.longValue else durationMs.longValue
            Text(formatDuration(shownMs / 1000.0), Modifier.padding(top = 2.dp), color = UiTokens.voiceTime, fontSize = 11.sp)
        }
    }
}

@Composable private fun Waveform(seed: String, progress: Float, modifier: Modifier) {
    // Pseudo-random bar heights derived from the seed.
    val bars = remember(seed) { var x = seed.hashCode(); (0 until 36).map { x = x * 1103515245 + 12345; 0.25f + ((x ushr 16 and 0x7fff) / 32767f) * 0.75f } }
    // A bar is highlighted when its centre fraction is at or below progress. Example: at 0.5, bar
    // 17 (17.5/36 ≈ 0.486) is highlighted and bar 18 (≈ 0.514) is not. The stroke is 55% of the
    // step, capped at 3dp.
    Canvas(modifier) { val step = size.width / bars.size; bars.forEachIndexed { index, value -> val x = index * step + step / 2; val h = size.height * value; val accent = (index + 0.5f) / bars.size <= progress; drawLine(if (accent) Palette.text else Palette.text.copy(alpha = 0.35f), Offset(x, (size.height - h) / 2), Offset(x, (size.height + h) / 2), strokeWidth = kotlin.math.min(step * 0.55f, 3.dp.toPx()), cap = StrokeCap.Round) } }
}

/** Circular video note. */
@Composable
fun VideoNoteBubble(ref: MediaRef, store: MediaStore, size: Dp = 210.dp) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both states reset when mediaId changes. loadVideoNote receives the state objects themselves,
    // not their current values.
    val playingFile = remember(ref.mediaId) { androidx.compose.runtime.mutableStateOf<java.io.File?>(null) }
    val playingFlag = remember(ref.mediaId) { androidx.compose.runtime.mutableStateOf(false) }
    var playing by playingFile
    var isPlaying by playingFlag
    val progress by store.progress.collectAsState()

    val thumb = ref.poster

    // A tap while playing only clears the flag. That removes InlineVideo, whose dispose releases
    // the player. Otherwise the tap launches the load in the composable's scope.
    Box(modifier = Modifier.size(size).clip(CircleShape).background(Color(0xFF1B1B1E)).border(1.dp, Palette.bubbleBorder, CircleShape).clickable { if (isPlaying) { isPlaying = false }
                else { scope.launch { loadVideoNote(store, ref, playingFile, playingFlag) } } }, contentAlignment = Alignment.Center) {
        // Video is shown only when the flag is set and a file is present. Either one alone keeps
        // the poster view.
        if (isPlaying && playing != null) {
            InlineVideo(playing!!, onEnd = { isPlaying = false })
        } else {
            // The poster goes through Coil. Without one, store.preview is read directly on each
            // recomposition, not remembered.
            if (thumb != null) coil.compose.AsyncImage(model = coil.request.ImageRequest.Builder(context).data(thumb).crossfade(150).build(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop)
            else { val preview = store.preview(ref); if (preview != null) Image(preview.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop) }
            if (progress[ref.mediaId] != null) ProgressRing(progress[ref.mediaId]!!, Modifier.size(48.dp)) else Box(Modifier.size(44.dp).clip(CircleShape).background(Color(0x99000000)), contentAlignment = Alignment.Center) { PlayGlyph(Modifier.size(16.dp), androidx.compose.ui.graphics.Color.White) }
        }
        if (ref.attachment.durationSec > 0 && !isPlaying) Pill(formatDuration(ref.attachment.durationSec), Modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp))
    }
}

@Composable
private fun InlineVideo(file: java.io.File, onEnd: () -> Unit) {
    val context = LocalContext.current
    // A new player is built and started for each distinct file. The listener captures the onEnd
    // from the first composition and calls it when playback reaches STATE_ENDED.
    val player = remember(file) {
        androidx.media3.exoplayer.ExoPlayer.Builder(context).build().apply {
            setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(file)))
            prepare(); play(); addListener(object : androidx.media3.common.Player.Listener { override fun onPlaybackStateChanged(s: Int) { if (s == androidx.media3.common.Player.STATE_ENDED) onEnd() } })
        }
    }
    // Releasing on dispose frees the player when the note stops playing, leaves the screen, or the
    // file changes.
    DisposableEffect(player) { onDispose { player.release() } }
    // Controls are hidden, and zoom mode fills the circular clip without letterboxing.
    androidx.compose.ui.viewinterop.AndroidView(factory = { ctx -> androidx.media3.ui.PlayerView(ctx).apply { useController = false; resizeMode = androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM; this.player = player } }, modifier = Modifier.fillMaxSize())
}

/**
 * Shows a file attachment as an extension badge, with its name and size beside it. A tap is routed
 * through FileRowTap, and the badge turns into a progress ring while a download runs.
 */
@Composable
fun FileRow(ref: MediaRef, store: MediaStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress by store.progress.collectAsState()
    val a = ref.attachment
    Row(
        Modifier
            .width(240.dp)
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = FileRowTap(scope, store, ref, context, a))
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(CircleShape)
                .background(ChatTokens.control)
                .border(1.dp, ChatTokens.edge, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (progress[ref.mediaId] != null) {
                ProgressRing(progress[ref.mediaId]!!, Modifier.size(42.dp))
            } else {
                Text(
                    a.name.substringAfterLast('.', "").take(4).uppercase().ifEmpty { "FILE" },
                    color = Palette.text,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        Column(Modifier.padding(start = 10.dp)) {
            Text(a.name.ifEmpty { "Файл" }, color = Palette.bubbleText, fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The size line is omitted when the size is zero or negative.
            if (a.size > 0) Text(formatSize(a.size), color = ChatTokens.meta, fontSize = 11.sp)
        }
    }
}

/** FileRow's tap: download, then open. */
internal fun onFileRowTap(scope: CoroutineScope, store: MediaStore, ref: MediaRef, context: android.content.Context, attachment: Attachment) {
    // The download runs in the caller's scope, so it is cancelled when that scope ends.
    scope.launch { downloadFileRowAttachment(store, ref, context, attachment) }
}

/** Opens a downloaded file in an external app. */
fun openExternally(context: android.content.Context, file: java.io.File, a: Attachment) {
    // The copy goes in a share folder under cacheDir. The FileProvider with authority packageName
    // + ".files" must cover this folder, or getUriForFile throws.
    val dir = java.io.File(context.cacheDir, "share").apply { mkdirs() }
    // A blank name falls back to mediaId. Path and reserved characters become underscores;
    // example: "a/b:c.txt" gives "a_b_c.txt".
    val safeName = (a.name.ifBlank { a.mediaId }).replace(Regex("[\\\\/:*?\"<>|]"), "_")
    val out = java.io.File(dir, safeName)
    // Copy only when the target is missing or its size differs.
    if (!out.exists() || out.length() != file.length()) file.copyTo(out, overwrite = true)
    val uri = androidx.core.content.FileProvider.getUriForFile(context, context.packageName + ".files", out)
    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
        .setDataAndType(uri, a.mime.ifBlank { "*/*" })
        .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
    // Any Throwable from startActivity, such as no app matching the MIME type, shows a short toast
    // instead of crashing.
    try { context.startActivity(intent) } catch (e: Throwable) { android.widget.Toast.makeText(context, "Нет приложения, чтобы открыть этот файл", android.widget.Toast.LENGTH_SHORT).show() }
}

// ---------------------------------------------------------------------------
// Fullscreen viewer
// ---------------------------------------------------------------------------

/** Fullscreen photo or video viewer; an uncached video streams through the store's RangeReader. */
@Composable
fun MediaViewer(ref: MediaRef, store: MediaStore, onClose: () -> Unit) {
    val context = LocalContext.current
    OverlayHost.Show {
        BackHandler(onBack = onClose)
        // The clickable with no indication and an empty handler takes taps that would otherwise
        // reach content behind the overlay. Insets padding keeps the media clear of the system
        // bars.
        Box(
            Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = {}).background(androidx.compose.ui.graphics.Color.Black).windowInsetsPadding(WindowInsets.systemBars),
            contentAlignment = Alignment.Center
        ) {
            when (ref.attachment.kind) {
                Attachment.Kind.VIDEO -> {
                    // This is checked once per mediaId and decides between playing the local file
                    // and streaming.
                    val cached = remember(ref.mediaId) { store.cached(ref) }
                    val player = remember(ref.mediaId) {
                        androidx.media3.exoplayer.ExoPlayer.Builder(context).build().apply {
                            if (cached != null) setMediaItem(androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(cached)))
                            else {
                                val reader = store.reader(ref)
                                // The factory builds a new RangeDataSource for each data source
                                // ExoPlayer requests, all sharing one reader. The custom URI is
                                // built from mediaId.
                                val source = androidx.media3.exoplayer.source.ProgressiveMediaSource.Factory(
                                    androidx.media3.datasource.DataSource.Factory { RangeDataSource(reader) }
                                ).createMediaSource(androidx.media3.common.MediaItem.fromUri("garveto-media://${ref.mediaId}"))
                                setMediaSource(source)
                            }
                            // prepare is called before play, so playback starts as soon as enough
                            // data is buffered.
                            prepare(); play()
                        }
                    }
                    DisposableEffect(player) { onDispose { player.release() } }
                    androidx.compose.ui.viewinterop.AndroidView(factory = { ctx -> androidx.media3.ui.PlayerView(ctx).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
                }
                else -> {
                    var scale by remember { androidx.compose.runtime.mutableFloatStateOf(1f) }
                    var offset by remember { androidx.compose.runtime.mutableStateOf(Offset.Zero) }
                    coil.compose.AsyncImage(
                        model = coil.request.ImageRequest.Builder(context).data(ref).build(),
                        contentDescription = null, contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize()
                            .pointerInput(Unit) { detectTransformGestures { _, pan, zoom, _ -> scale = (scale * zoom).coerceIn(1f, 8f); offset = if (scale > 1f) offset + pan else Offset.Zero } }
                            .pointerInput(Unit) { detectDragGestures(onDragEnd = { if (scale <= 1.05f && offset.x > 250f) onClose(); offset = Offset.Zero }) { _, d -> if (scale <= 1.05f) offset += d } }
                            .graphicsLayer { scaleX = scale; scaleY = scale; translationX = offset.x; translationY = offset.y }
                    )
                }
            }
            // The close button is composed last, so it draws above the media. It sits inside the
            // system-bar insets plus 36dp.
            Text("✕", modifier = Modifier.align(Alignment.TopEnd).padding(top = 36.dp, end = 16.dp).clip(CircleShape).clickable(onClick = onClose).padding(10.dp), color = androidx.compose.ui.graphics.Color.White, fontSize = 22.sp)
        }
    }
}
