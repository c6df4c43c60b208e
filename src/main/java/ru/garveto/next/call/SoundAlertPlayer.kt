package ru.garveto.next.call

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.net.Uri
import android.util.Log
import androidx.media3.common.AudioAttributes as MediaAudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import java.io.FileOutputStream
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import ru.garveto.next.data.Api
import ru.garveto.next.data.EventEnvelope

/**
 * Звуковые оповещения. Приходят событиями voice_sound_alert /
 * voice_sound_alert_stop / voice_sound_alert_volume; проигрываем с локальной
 * громкостью и заглушением по каналу, дубли отсекаются по ключу с sent_at.
 * Скачанные файлы кэшируем на диск.
 */
class SoundAlertPlayer(
    private val context: Context,
    private val api: Api,
    private val scope: CoroutineScope,
    private val inChannel: (String) -> Boolean,
) {
    /**
     * Until this is assigned, selfSource is never true, because it requires a non-null sender_id
     * equal to myId().
     */
    var myId: () -> String? = { null }

    private val prefs = context.getSharedPreferences("soundpad", Context.MODE_PRIVATE)

    /** Входящая громкость на канал. */
    private val _incoming = MutableStateFlow<Map<String, Float>>(emptyMap())
    val incoming: StateFlow<Map<String, Float>> = _incoming
    /** Локально заглушённые каналы. */
    private val _muted = MutableStateFlow(prefs.getStringSet("muted", emptySet())!!.toSet())
    val muted: StateFlow<Set<String>> = _muted
    /** Локальная громкость конкретного отправителя. Сохраняется между сессиями. */
    private val _senderVolumes = MutableStateFlow<Map<String, Float>>(emptyMap())
    val senderVolumes: StateFlow<Map<String, Float>> = _senderVolumes
    /** Панельные ключи (sound_key) своих звуков, играющих сейчас. */
    private val _minePanel = MutableStateFlow<Set<String>>(emptySet())
    val minePanel: StateFlow<Set<String>> = _minePanel
    /** Каналы, в которых сейчас что-то играет. */
    private val _anyPlaying = MutableStateFlow<Set<String>>(emptySet())
    val anyPlaying: StateFlow<Set<String>> = _anyPlaying
    /** Дедуп по conversation_id+sound_key+sender_id+sent_at; окно 15 с. */
    private val recent = HashMap<String, Long>()

    /** Играющий сейчас файловый звук. */
    private class Playback(
        /** playback_id — id проигрывания, по нему же приходит stop. */
        val id: String?, val url: String?, val senderId: String?,
        val player: ExoPlayer,
        /** Ключ `kind:key` своего запуска из источника — ключ в [mine]. */
        val mineKey: String? = null,
        /** Канал-источник — для mute и входящей громкости канала. */
        val conversationId: String? = null,
        /** Громкость из события (0…1) — множитель при пересчёте громкости плеера. */
        val baseVolume: Float = 1f,
        /** sound_key своего звука из панели (без source_kind) — для [minePanel]. */
        val panelKey: String? = null,
    )

    private val playing = mutableListOf<Playback>()
    /** Отправители всех активных звуков (и файловых, и встроенных). */
    private val _activeSenders = MutableStateFlow<Set<String>>(emptySet())
    val activeSenders: StateFlow<Set<String>> = _activeSenders
    /** sender_id'ы играющих встроенных звуков (AudioTrack, не попадают в [playing]). */
    private val builtinSenders = mutableListOf<String>()

    /** Пересчёт [activeSenders] из [playing] и [builtinSenders]. Звать после
     *  любого изменения в них. */
    private fun syncSenders() {
        val clip = playing.mapNotNull { it.senderId }
        val built = synchronized(builtinSenders) { builtinSenders.toList() }
        // dedup: одновременный clip+builtin одного sender'а не дублируем в наборе
        _activeSenders.value = (clip + built).toSet()
    }

    /** Пересчёт [minePanel] и [anyPlaying] из [playing]. */
    private fun syncPlaying() {
        _minePanel.value = playing.mapNotNull { it.panelKey }.toSet()
        _anyPlaying.value  = playing.mapNotNull { it.conversationId }.toSet()
    }

    /**
     * An in-memory value wins; otherwise the stored value is used, defaulting to 1.
     */
    fun incomingVolume(conversationId: String): Float =
        _incoming.value[conversationId] ?: prefs.getFloat("in:$conversationId", 1f)

    /**
     * Same lookup order as incomingVolume, keyed "sv:" plus the user id.
     */
    fun senderVolume(userId: String): Float = _senderVolumes.value[userId] ?: prefs.getFloat("sv:$userId", 1f)
    fun setSenderVolume(userId: String, volume: Float) {
        _senderVolumes.value = _senderVolumes.value + (userId to volume)
        prefs.edit().putFloat("sv:$userId", volume).apply()
        // playing and the ExoPlayer instances are touched only on Main, so the update is posted
        // there.
        scope.launch(Dispatchers.Main) {
            playing.filter { it.senderId == userId }.forEach { c ->
                c.player.volume = c.baseVolume * incomingVolume(c.conversationId.orEmpty()) * volume
            }
        }
    }

    fun setIncomingVolume(conversationId: String, volume: Float) {
        _incoming.value = _incoming.value + (conversationId to volume)
        prefs.edit().putFloat("in:$conversationId", volume).apply()
        // Применить к уже играющим в этом канале.
        scope.launch(Dispatchers.Main) {
            playing.filter { it.conversationId == conversationId }.forEach {
                it.player.volume = it.baseVolume * volume * (it.senderId?.let(::senderVolume) ?: 1f)
            }
        }
    }

    /**
     * Unmuting only stops future filtering; it does not resume what was stopped.
     */
    fun toggleMuted(conversationId: String) {
        val next = if (conversationId in _muted.value) _muted.value - conversationId else _muted.value + conversationId
        _muted.value = next
        prefs.edit().putStringSet("muted", next).apply()
        if (conversationId in next) stop { it.conversationId == conversationId } // заглушили — глушим идущее тут же
    }

    /** Остановить локально играющее в канале — без запроса к бэку. */
    fun stopLocal(conversationId: String) { stop { it.conversationId == conversationId } }

    /** Разбор событий звуковых оповещений. */
    fun handle(envelope: EventEnvelope) {
        val p = envelope.payload
        // An event without conversation_id is dropped, stop and volume events included.
        val convId = str(p, "conversation_id") ?: return
        if (!inChannel(convId)) return // не слушаем канал — без звука
        when (envelope.eventType) {
            "voice_sound_alert" -> play(p)
            "voice_sound_alert_stop" -> {
                // playback_id takes precedence; sound_url is matched only when the event has no
                // playback_id.
                val pid  = str(p, "playback_id")
                val purl = str(p, "sound_url")
                // Снять отметку «своё» по playback_id.
                if (pid != null) _mine.value = _mine.value.filterValues { it != pid }
                // Остановить по playback_id, а без него — по sound_url.
                stop { c ->
                    (pid != null && c.id == pid) ||
                        (pid == null && purl != null && c.url == purl)
                }
            }
            "voice_sound_alert_volume" -> {
                // Громкость звуков отправителя на лету: меняем только его плееры.
                val sender = str(p, "sender_id") ?: return
                // The value is clamped to 0…1. A missing or non-numeric volume drops the event.
                val vol = num(p, "volume")?.toFloat()?.coerceIn(0f, 1f) ?: return
                scope.launch(Dispatchers.Main) {
                    playing.filter { it.senderId == sender }.forEach { c ->
                        c.player.volume = incomingVolume(c.conversationId.orEmpty()) * vol * senderVolume(sender)
                    }
                }
            }
        }
    }

    private fun play(p: JsonObject) {
        val key = str(p, "sound_key")?.lowercase() ?: return
        // Nulls join as the text "null", so events with a missing field still dedupe against each
        // other. Only the same channel, key, sender and sent_at within the window count as a
        // duplicate.
        val dedupId = listOf(str(p, "conversation_id"), key, str(p, "sender_id"), str(p, "sent_at")).joinToString("|")
        val now = System.currentTimeMillis()
        synchronized(recent) {
            // Entries older than 15 s are pruned on every play, so a repeat after 15 s plays
            // again. put returns a prior value only while that entry is still in the window.
            recent.entries.removeAll { now - it.value > 15_000L }
            if (recent.put(dedupId, now) != null) return // дубль
        }
        // Заглушённый канал — не играем.
        val convId = str(p, "conversation_id") ?: return
        if (convId in _muted.value) return
        // A missing volume counts as 1, and out-of-range values are clamped.
        val base = (num(p, "volume") ?: 1.0).toFloat().coerceIn(0f, 1f)
        // Final gain multiplies three factors, e.g. channel 0.5 × event 0.8 × sender 1.0 = 0.4.
        val vol = incomingVolume(convId) * base *
            (str(p, "sender_id")?.let { senderVolume(it) } ?: 1f)
        // Свой звук из панели (без source_kind) → панельный ключ.
        val selfPanel = str(p, "sender_id") != null && str(p, "sender_id") == myId() && str(p, "source_kind") == null
        // The panel key stays as sound_key lowercased, matching what minePanel exposes.
        val panelKey = if (selfPanel) key else null
        // Свой запуск из источника → ключ `kind:key` для [mine].
        val selfSource = str(p, "sender_id") != null
            && str(p, "sender_id") == myId()
            && str(p, "playback_id") != null
            && str(p, "source_kind") != null
            && str(p, "source_key") != null
        val mineKey: String? = when {
            selfSource -> {
                // The non-null assertions rely on selfSource having checked source_kind and
                // source_key.
                val kind = str(p, "source_kind")!!.lowercase()
                val sourceKey = str(p, "source_key")!!.lowercase()
                "$kind:$sourceKey"
            }
            else -> null
        }
        // Отметить свой запуск: ключ источника → playback_id.
        if (mineKey != null) _mine.value = _mine.value + (mineKey to str(p, "playback_id")!!)
        val sourceUrl = str(p, "sound_url")
        Log.i("NextSound", "play key=$key url=${sourceUrl != null} volume=$vol")
        if (sourceUrl != null && sourceUrl.isNotBlank()) {
            // Файловый звук: скачать (с кэшем) и играть через ExoPlayer.
            scope.launch {
                val file = runCatching { download(sourceUrl) }.getOrElse {
                    Log.w("NextSound", "download failed: ${it.javaClass.simpleName}")
                    // Nothing plays, so the mark of this launch goes too.
                    if (mineKey != null && _mine.value[mineKey] == str(p, "playback_id")) _mine.value = _mine.value - mineKey
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    val exo = ExoPlayer.Builder(context.applicationContext).build()
                    exo.setAudioAttributes(MediaAudioAttributes.Builder()
                        .setUsage(C.USAGE_VOICE_COMMUNICATION).setContentType(C.AUDIO_CONTENT_TYPE_SONIFICATION).build(), false)
                    val c = Playback(str(p, "playback_id"), sourceUrl,
                        str(p, "sender_id"), exo, mineKey, convId, base, panelKey)
                    // The Playback is registered before prepare, so a stop that arrives during
                    // preparation finds and releases it.
                    playing.add(c); syncSenders(); syncPlaying() // Main
                    exo.volume = vol
                    exo.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // A clip that ends normally releases its player and leaves playing by
                            // itself, with no stop event needed.
                            if (state == Player.STATE_ENDED) release(c)
                        }
                        // A file that can't be played never ends, so its error releases it too.
                        override fun onPlayerError(error: PlaybackException) = release(c)
                    })
                    exo.setMediaItem(MediaItem.fromUri(Uri.fromFile(file)))
                    exo.prepare(); exo.play()
                }
            }
        } else {
            // Встроенный звук синтезируем; отправителя держим в [builtinSenders], пока играет.
            val builtSender = str(p, "sender_id")
            scope.launch(Dispatchers.Default) {
                // Duplicates are allowed in builtinSenders. remove drops one occurrence, so a
                // sender with two overlapping tones stays active until both end.
                if (builtSender != null) { synchronized(builtinSenders) { builtinSenders.add(builtSender) }; scope.launch(Dispatchers.Main) { syncSenders() } }
                // runCatching keeps AudioTrack failures from escaping. finally also runs on
                // cancellation, so the sender is always taken out again. syncSenders reads playing,
                // which is Main's, so it runs there.
                try { runCatching { playBuiltin(key, vol) } }
                finally { if (builtSender != null) { synchronized(builtinSenders) { builtinSenders.remove(builtSender) }; scope.launch(Dispatchers.Main) { syncSenders() } } }
            }
        }
    }

    fun stopAll() {
        // Clearing mine first means the releases that follow find no matching marks left.
        _mine.value = emptyMap()
        stop { true }
    }

    /** Свои запуски из источника: ключ `kind:key` → playback_id. */
    private val _mine = MutableStateFlow<Map<String, String>>(emptyMap())
    val mine: StateFlow<Map<String, String>> = _mine

    private fun stop(match: (Playback) -> Boolean) {
        scope.launch(Dispatchers.Main) {
            playing.filter(match).forEach { release(it) }
        }
    }

    private fun release(c: Playback) {
        // The mark is removed only while mine still maps the key to this playback's id, so a newer
        // launch of the same source keeps its mark.
        playing.remove(c); syncSenders(); syncPlaying() // Main
        // Снять отметку, если она ещё от этого проигрывания.
        if (c.mineKey != null && _mine.value[c.mineKey] == c.id) _mine.value = _mine.value - c.mineKey
        c.player.release()
    }

    /**
     * Runs on IO because execute() blocks.
     */
    private suspend fun download(path: String): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "sound-alerts").apply { mkdirs() }
        // Имя файла в кэше — из хэша и длины url.
        val out = File(dir, "${Integer.toHexString(path.hashCode())}-${path.length}")
        // The same url always maps to the same file. A non-empty file is reused without touching
        // the network.
        if (out.length() > 0) return@withContext out
        // A relative path is appended to the API base with its trailing "/api/" removed.
        val url = if (path.startsWith("http")) path
            else api.base.toString().removeSuffix("/api/") + path
        val req = Request.Builder().url(url).apply {
            // The bearer token is attached only for the API's own origin.
            if (isApiOrigin(url)) api.bearer()?.let { header("Authorization", "Bearer $it") }
        }.build()
        api.http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")
            // Bytes go to a .part file and only the rename publishes them, so an interrupted copy
            // never leaves a non-empty file under the final name.
            val tmp = File.createTempFile(out.name, ".part", dir)
            FileOutputStream(tmp).use { resp.body!!.byteStream().copyTo(it) }
            tmp.renameTo(out)
        }
        out
    }

    /** Токен отправляем только на тот же scheme/host/port, что и у API. */
    private fun isApiOrigin(url: String): Boolean {
        val target = url.toHttpUrlOrNull() ?: return false
        val base = api.base.toString().toHttpUrlOrNull() ?: return false
        // HttpUrl reports the scheme's default port when none is written, so an explicit default
        // port and an omitted one compare equal.
        return target.scheme == base.scheme && target.host == base.host && target.port == base.port
    }

    private fun playBuiltin(key: String, volume: Float) {
        data class Tone(val start: Double, val freq: Double, val dur: Double, val vol: Double, val triangle: Boolean)
        val blocks = when (key) {
            "spark" -> listOf(Tone(0.0, 1320.0, 0.08, 0.028, true), Tone(0.05, 1760.0, 0.12, 0.036, true))
            "tada" -> listOf(Tone(0.0, 784.0, 0.12, 0.034, false), Tone(0.12, 988.0, 0.14, 0.038, true), Tone(0.28, 1318.0, 0.18, 0.04, true))
            else -> listOf(Tone(0.0, 880.0, 0.11, 0.03, true), Tone(0.1, 660.0, 0.13, 0.026, true))
        }
        val rate = 48_000
        // Length is the latest tone end plus a 0.05 s tail. For "tada" that is 0.28 + 0.18 + 0.05
        // = 0.51 s, which gives n = 24480 samples at 48 kHz.
        val dur = (blocks.maxOf { it.start + it.dur } + 0.05)
        val n = (dur * rate).toInt()
        val mix = ShortArray(n)
        for (b in blocks) {
            val s0 = (b.start * rate).toInt(); val sn = (b.dur * rate).toInt()
            for (i in 0 until sn) {
                val t = i.toDouble() / rate
                // asin of a sine scaled by 2/π gives a triangle wave in −1…1 at the same
                // frequency.
                val wave = if (b.triangle) sin(2 * Math.PI * b.freq * t).let { asin(it) * (2 / Math.PI) } else sin(2 * Math.PI * b.freq * t)
                // Envelope: a linear 10 ms attack, then exponential decay down to e^−4 ≈ 0.018 at
                // the end of the tone.
                val env = minOf(1.0, t / 0.01) * exp(-4 * t / b.dur)
                val idx = s0 + i
                // Keeps rounded tone ends inside the buffer.
                if (idx < n) {
                    // усиление ×8, с ограничением суммы до полной шкалы.
                    val v = (mix[idx] + wave * env * b.vol * volume * Short.MAX_VALUE * 8.0).toInt().coerceIn(-32768, 32767)
                    mix[idx] = v.toShort()
                }
            }
        }
        // Одна тишина — играть нечего.
        if (mix.all { it.toInt() == 0 }) return
        // STATIC — один писк целым буфером.
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .setAudioFormat(AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(rate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(n * 2)
            .setTransferMode(AudioTrack.MODE_STATIC).build()
        // The static buffer holds exactly n 16-bit mono samples (n × 2 bytes) and is written once
        // before play. A zero volume gives all-zero samples, and the method returns before any
        // AudioTrack is built.
        track.write(mix, 0, n)
        track.play()
        // This blocks the Default worker for the whole sound, e.g. 24480 × 1000 / 48000 = 510 ms
        // plus 100 ms. Releasing earlier would cut the tail.
        Thread.sleep((n.toLong() * 1000 / rate) + 100) // дать доиграть, не глушить хвост
        track.release()
    }

    // ─── minimal payload accessors ─────────────────────────────────────
    private fun str(o: JsonObject, k: String): String? = (o[k] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
    /**
     * A missing, non-primitive or non-numeric value yields null.
     */
    private fun num(o: JsonObject, k: String): Double? = (o[k] as? JsonPrimitive)?.doubleOrNull
    private fun bool(o: JsonObject, k: String): Boolean? = (o[k] as? JsonPrimitive)?.booleanOrNull
}
