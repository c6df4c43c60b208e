/*
 * Shows a modal overlay where the user picks start and end times within decoded PCM audio,
 * previews the whole clip or the selection, and returns a title and the chosen seconds through
 * onSave. The selection lives in remembered Compose state. WaveTrimmer drags, the two numeric
 * fields and setBounds all write startSec and endSec plus their text mirrors. Preview is driven by
 * pending: setting it starts an effect that plays that range on a static AudioTrack and polls its
 * position into tick. Clearing it ends the loop and releases the track. Leaving the composition
 * also clears pending, so playback stops.
 */
package ru.garveto.next.ui

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Back press, Close and Cancel all call onCancel. onSave receives the trimmed title and the
 * selected start and end in seconds.
 */
@Composable
fun SoundTrimOverlay(pcm: Pcm, initialName:String, onCancel:()->Unit, onSave:(String, Float, Float)->Unit) = OverlayHost.Show {
    BackHandler(onBack = onCancel)
    val dur = pcm.duration
    // Keyed on pcm, so peaks are recomputed only when a different Pcm is passed in.
    val peaks = remember(pcm) { pcm.peaks() }
    var startSec by remember { mutableFloatStateOf(0f) }
    // Starting at the full duration makes the initial selection the whole clip.
    var endSec by remember { mutableFloatStateOf(dur) }
    var title by remember { mutableStateOf(initialName) }
    var startText by remember { mutableStateOf("0.00") }
    var endText by remember { mutableStateOf("%.2f".format(Locale.US, dur)) }
    // Seconds since the preview track began, computed from its head position, so it is relative to
    // the start of the played range.
    var tick by remember { mutableFloatStateOf(0f) }
    // Null means idle. A non-null pair is the range in seconds currently being previewed.
    var pending by remember { mutableStateOf<Pair<Float, Float>?>(null) }
    // Shortest selectable fragment; very short clips may be selected whole
    val minWindow = if (dur >= 0.02f) 0.01f else dur

    // Clamps both values to [0, dur] and swaps them if reversed or equal, then widens the range to
    // minWindow, capped at dur, where the start gives way. Example with dur=10, start 9.995 and end
    // 9.99: after the swap a=9.99 and b=9.995, and since the width is under 0.01, b=min(10, 10.0)=10.0.
    // Start and end both at 10 give 9.99 and 10.
    fun setBounds(newStart: Float, newEnd: Float) {
        var a = newStart.coerceIn(0f, dur)
        var b = newEnd.coerceIn(0f, dur)
        if (b <= a) { val t = a; a = b; b = t }
        if (b - a < minWindow) { b = min(dur, a + minWindow); a = min(a, b - minWindow) }
        startSec = a
        endSec = b
        startText = "%.2f".format(Locale.US, a)
        endText = "%.2f".format(Locale.US, b)
    }

    // The pair itself is the effect key. Changing pending cancels the running effect, whose
    // finally stops its track, and starts a new one.
    val selectedPending = pending
    LaunchedEffect(selectedPending) {
        val range = selectedPending ?: return@LaunchedEffect
        // Seconds become sample indices clamped to the buffer, e.g. 44100 Hz × 1.5 s = 66150, times
        // the channels of interleaved samples, as wav() counts them.
        val a = ((pcm.sampleRate * range.first).toInt() * pcm.channels.coerceAtLeast(1)).coerceIn(0, pcm.samples.size)
        val b = ((pcm.sampleRate * range.second).toInt() * pcm.channels.coerceAtLeast(1)).coerceIn(0, pcm.samples.size)
        // Built off the main thread. Static mode needs all data written before play(), and the
        // buffer size is two bytes per 16-bit sample. A toggle while it is built drops the result,
        // so that track is stopped here.
        var built: AudioTrack? = null
        val track = try { withContext(Dispatchers.IO) {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(pcm.sampleRate).setChannelMask(if (pcm.channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes((b - a) * 2)
                .build().also { built = it; it.write(pcm.samples, a, b - a); it.play() }
        } } catch (e: CancellationException) { built?.run { runCatching { stop(); release() } }; throw e }
        try {
            // Runs only while pending still equals this range, so a toggle or a new range ends the
            // loop.
            while (pending == range) {
                tick = try {
                    // Divides the head position by the sample rate, floored at 1 to avoid division
                    // by zero. A failing read reports 0.
                    track.playbackHeadPosition / pcm.sampleRate.toFloat().coerceAtLeast(1f)
                } catch (_: Exception) {
                    0f
                }
                // Clears pending once tick reaches the range's length or the track stops playing on
                // its own. The 33 ms delay gives about 30 updates per second.
                if (tick >= range.second - range.first || track.playState != AudioTrack.PLAYSTATE_PLAYING) pending = null
                delay(33)
            }
        } finally { runCatching { track.stop(); track.release() } }
    }
    // Clears pending when the overlay leaves composition, so the effect's finally releases the
    // track.
    DisposableEffect(Unit) { onDispose { pending = null } }

    // The click handler swallows taps so they don't reach the content below the overlay
    Box(Modifier.fillMaxSize().clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }.background(Color(0xCC000000)).windowInsetsPadding(WindowInsets.systemBars).imePadding().padding(10.dp), contentAlignment = Alignment.TopStart) {
        // A centered, scrollable card, so every control stays reachable on short screens or with
        // the keyboard open.
        Column(
            Modifier.fillMaxWidth().align(Alignment.Center).clip(RoundedCornerShape(18.dp)).background(TrimTokens.card).border(1.dp, Palette.border, RoundedCornerShape(18.dp)).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Обрезать звук звонка", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Сохранится только выбранный фрагмент. Можно загрузить аудио или видео.", color = Palette.muted, fontSize = 14.sp)
                }
                Spacer(Modifier.width(10.dp))
                TrimButton("Закрыть", onClick = onCancel)
            }
            Text("Потяните маркеры по краям волны или введите время вручную.", color = Palette.muted, fontSize = 14.sp)
            // The selection length is always at least minWindow, because every writer enforces it.
            Text("Полная длина: ${fmt(dur)} / Выделено: ${fmt(endSec - startSec)}", color = Palette.text, fontSize = 15.sp)
            // The top padding leaves room above the wave, and the box's pixel size is passed to
            // WaveTrimmer for layout.
            BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 30.dp).height(158.dp)) {
                val density = LocalDensity.current
                val w = with(density) { maxWidth.toPx() }
                val h = with(density) { maxHeight.toPx() }
                // Positions go in as fractions of dur, and callbacks come back in seconds. A start
                // drag is held at least minWindow below endSec and never below 0. An end drag is
                // held at least minWindow above startSec and never above dur. The playhead is the
                // previewed range's start plus tick while previewing, otherwise null.
                WaveTrimmer(peaks, startSec / dur, endSec / dur, {
                    val seconds = it.coerceIn(0f, dur)
                    startSec = min(seconds, endSec - minWindow).coerceAtLeast(0f)
                    startText = "%.2f".format(Locale.US, startSec)
                }, {
                    val seconds = it.coerceIn(0f, dur)
                    endSec = max(seconds, startSec + minWindow).coerceAtMost(dur)
                    endText = "%.2f".format(Locale.US, endSec)
                }, pending?.let { it.first + tick }, w, h, dur)
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Начало: ${fmt(startSec)}", color = Palette.muted, fontSize = 13.sp)
                Text("Выделение: ${fmt(endSec - startSec)}", color = Palette.muted, fontSize = 13.sp)
                Text("Конец: ${fmt(endSec)}", color = Palette.muted, fontSize = 13.sp)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Позиция: ${fmt(tick)}", color = Palette.muted, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text("Фрагмент: ${fmt(startSec)} → ${fmt(endSec)}", color = Palette.muted, fontSize = 13.sp)
            }
            // The title is limited to 80 characters as typed.
            TrimField("Название", title, { title = it.take(80) })
            // Raw text is stored first, so partial input like "" or "1." stays visible. A comma is
            // read as a decimal point, so "1,5" becomes 1.5. Parsed values go through setBounds,
            // which reformats both fields, and then the user's own text is restored so typing
            // isn't overwritten.
            TrimField("Начало (сек)", startText, { value -> startText = value; value.replace(',', '.').toFloatOrNull()?.let { setBounds(it, endSec); startText = value } }, numeric = true)
            TrimField("Конец (сек)", endText, { value -> endText = value; value.replace(',', '.').toFloatOrNull()?.let { setBounds(startSec, it); endText = value } }, numeric = true)
            // Both preview buttons toggle: a tap while anything is playing stops it instead of
            // starting a new range.
            TrimButton("Прослушать целиком", Modifier.fillMaxWidth()) { pending = if (pending == null) 0f to dur else null }
            TrimButton("Прослушать фрагмент", Modifier.fillMaxWidth()) { pending = if (pending == null) startSec to endSec else null }
            TrimButton("Отмена", Modifier.fillMaxWidth(), onClick = onCancel)
            // Stops any preview before handing the trimmed title and bounds to onSave.
            TrimButton("Сохранить обрезку", Modifier.fillMaxWidth(), true) { pending = null; onSave(title.trim(), startSec, endSec) }
        }
    }
}

/**
 * A primary button gets a filled background and bold text. A disabled button ignores clicks and
 * shows muted text.
 */
@Composable private fun TrimButton(text:String, modifier:Modifier=Modifier, primary:Boolean=false, enabled:Boolean=true, onClick:()->Unit) = Box(modifier.heightIn(min=42.dp).clip(RoundedCornerShape(12.dp)).then(if(primary) Modifier.background(Palette.panel2) else Modifier).border(1.dp,TrimTokens.edge,RoundedCornerShape(12.dp)).clickable(enabled=enabled,onClick=onClick).padding(horizontal=14.dp,vertical=10.dp), contentAlignment=Alignment.Center){ Text(text,color=if(enabled)Palette.text else Palette.muted,fontSize=14.sp,fontWeight=if(primary)FontWeight.Bold else FontWeight.Normal) }
/**
 * Single-line input whose value is held by the caller. Numeric fields request a decimal keyboard.
 */
@Composable private fun TrimField(label:String, value:String, onChange:(String)->Unit, numeric:Boolean=false) = Column(verticalArrangement=Arrangement.spacedBy(6.dp)){
    Text(label,color=Palette.muted,fontSize=13.sp)
    BasicTextField(value,onChange,Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp,TrimTokens.fieldEdge,RoundedCornerShape(12.dp)).padding(horizontal=12.dp,vertical=10.dp),textStyle=TextStyle(color=Palette.text,fontSize=15.sp),keyboardOptions=if(numeric)KeyboardOptions(keyboardType=KeyboardType.Decimal)else KeyboardOptions.Default,singleLine=true,cursorBrush=SolidColor(Palette.text))
}

/**
 * Negative input is clamped to 0 and truncated to whole hundredths, then split into minutes,
 * seconds and hundredths. Minutes never wrap. Example: 75.456 → 7545 → 01:15.45.
 */
private fun fmt(seconds:Float): String = "%02d:%02d.%02d".format(seconds.coerceAtLeast(0f).times(100).toInt() / 6000, (seconds.coerceAtLeast(0f).times(100).toInt() / 100) % 60, seconds.coerceAtLeast(0f).times(100).toInt() % 100)

/**
 * 16-bit PCM as the prepare-trim step returns it (a WAV), interleaved when channels > 1.
 */
class Pcm(val samples: ShortArray, val sampleRate: Int, val channels: Int) {
    val duration: Float get() = samples.size.toFloat() / channels.coerceAtLeast(1) / sampleRate.coerceAtLeast(1)

    /** Loudest sample of each of PEAKS equal slices, 0..1. */
    fun peaks(): FloatArray = FloatArray(PEAKS) { i ->
        val from = (samples.size.toLong() * i / PEAKS).toInt()
        val to = (samples.size.toLong() * (i + 1) / PEAKS).toInt()
        var m = 0
        for (j in from until to) m = max(m, abs(samples[j].toInt()))
        m / 32768f
    }

    /** The frames between the two times as a 16-bit WAV file. */
    fun wav(startSec: Float, endSec: Float): ByteArray {
        val ch = channels.coerceAtLeast(1)
        val a = ((sampleRate * startSec).toInt() * ch).coerceIn(0, samples.size)
        val b = ((sampleRate * endSec).toInt() * ch).coerceIn(a, samples.size)
        val data = (b - a) * 2
        val out = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
        out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(ch.toShort()).putInt(sampleRate)
            .putInt(sampleRate * ch * 2).putShort((ch * 2).toShort()).putShort(16)
        out.put("data".toByteArray()).putInt(data)
        for (i in a until b) out.putShort(samples[i])
        return out.array()
    }

    companion object {
        private const val PEAKS = 160

        /** Reads the "fmt " and "data" chunks of a 16-bit PCM WAV. */
        fun fromWav(bytes: ByteArray): Pcm {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            require(bytes.size >= 12 && String(bytes, 0, 4) == "RIFF" && String(bytes, 8, 4) == "WAVE") { "Не удалось прочитать звук" }
            var pos = 12
            var channels = 1
            var rate = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4)
                val size = buf.getInt(pos + 4)
                if (id == "fmt ") {
                    channels = buf.getShort(pos + 10).toInt()
                    rate = buf.getInt(pos + 12)
                    require(buf.getShort(pos + 22).toInt() == 16) { "Не удалось прочитать звук" }
                } else if (id == "data") {
                    val n = min(size, bytes.size - pos - 8) / 2
                    val samples = ShortArray(n) { buf.getShort(pos + 8 + it * 2) }
                    require(rate > 0) { "Не удалось прочитать звук" }
                    return Pcm(samples, rate, channels)
                }
                pos += 8 + size + (size and 1)
            }
            throw IllegalArgumentException("Не удалось прочитать звук")
        }
    }
}

/**
 * The wave with the selection between two markers; a drag moves the marker nearer to where it
 * starts. Callbacks get seconds; the playhead is drawn while previewing.
 */
@Composable
fun WaveTrimmer(
    peaks: FloatArray,
    startFrac: Float,
    endFrac: Float,
    onStart: (Float) -> Unit,
    onEnd: (Float) -> Unit,
    playheadSec: Float?,
    widthPx: Float,
    heightPx: Float,
    durationSec: Float,
) {
    val start by rememberUpdatedState(startFrac)
    val end by rememberUpdatedState(endFrac)
    val moveStart by rememberUpdatedState(onStart)
    val moveEnd by rememberUpdatedState(onEnd)
    Canvas(Modifier.fillMaxSize().pointerInput(widthPx, durationSec) {
        var dragsStart = true
        detectDragGestures(onDragStart = { dragsStart = abs(it.x - start * widthPx) <= abs(it.x - end * widthPx) }) { change, _ ->
            val sec = change.position.x / widthPx * durationSec
            if (dragsStart) moveStart(sec) else moveEnd(sec)
        }
    }) {
        val step = widthPx / peaks.size.coerceAtLeast(1)
        peaks.forEachIndexed { i, p ->
            val x = i * step + step / 2
            val h = max(2f, p * heightPx * 0.9f)
            val inside = x >= start * widthPx && x <= end * widthPx
            drawLine(if (inside) Palette.text else Palette.muted, Offset(x, (heightPx - h) / 2), Offset(x, (heightPx + h) / 2), max(1f, step * 0.6f))
        }
        for (f in listOf(start, end)) drawLine(Palette.accent, Offset(f * widthPx, 0f), Offset(f * widthPx, heightPx), 4f)
        if (playheadSec != null && durationSec > 0f) {
            val x = playheadSec / durationSec * widthPx
            drawLine(TrimTokens.edge, Offset(x, 0f), Offset(x, heightPx), 2f)
        }
    }
}
