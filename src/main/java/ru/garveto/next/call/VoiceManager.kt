/*
 * Runs a single LiveKit voice call and exposes its UI state as a StateFlow that is rebuilt from
 * the room's participants after room events and local toggles. join records a CONNECTING state,
 * then connect gets an RTC session from Api, builds an audio switch handler, a noise processor and
 * a Room, and connects; leave and fail tear the same pieces down in the same order. Noise mode,
 * attenuation, mic gain and per-user volumes are kept in shared preferences and pushed straight
 * into the live processor or remote tracks. Every state change passes through set or update, so
 * onStateChanged sees each one.
 */
package ru.garveto.next.call

import android.content.Context
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import ru.garveto.next.data.Api
import ru.garveto.next.data.EventEnvelope
import ru.garveto.next.data.VoicePresence
import ru.garveto.next.data.appJson

/**
 * Голосовой канал. Держит одно соединение с LiveKit и UI-состояние звонка;
 * серверное присутствие (voice_presence) нужно для бейджей в списке чатов.
 *
 * Сбой сигналинга или подключения показывается как ошибка.
 */
class VoiceManager(
    private val context: Context,
    private val api: Api,
    private val scope: CoroutineScope,
    private val myId: () -> String?,
) {
    /**
     * CONNECTING lasts from join until the room connects and the microphone is set; only connect
     * moves a call to CONNECTED.
     */
    enum class Phase { CONNECTING, CONNECTED }

    /**
     * One row in the member list; userId is the participant identity with the "user:" prefix
     * removed, and camera is null while the camera track is absent or muted.
     */
    data class Member(
        val userId: String,
        val speaking: Boolean,
        val micOn: Boolean,
        val streaming: Boolean = false,
        val camera: VideoTrack? = null,
    )

    /**
     * Snapshot of the active call; a null value in the state flow means there is no call at all.
     */
    data class VoiceUi(
        val conversationId: String,
        val title: String,
        val phase: Phase,
        val micOn: Boolean = true,
        val soundOn: Boolean = true,
        /** Своя камера включена. */
        val cameraOn: Boolean = false,
        val members: List<Member> = emptyList(),
        val error: String? = null,
        /** Чей стрим сейчас смотрим. */
        val watching: Watching? = null,
    )

    /** Просматриваемый стрим: автор, ключ просмотра и видеотрек. */
    data class Watching(
        val userId: String,
        val key: String,
        val track: VideoTrack? = null,
    )

    /**
     * Backs the saved noise mode, attenuation, mic gain and the per-user volume keys of the form
     * "uv:<userId>".
     */
    private val prefs = context.getSharedPreferences("voice", Context.MODE_PRIVATE)

    /**
     * Written only through set, so onStateChanged stays in step with what collectors see.
     */
    private val _state = MutableStateFlow<VoiceUi?>(null)
    val state: StateFlow<VoiceUi?> = _state.asStateFlow()

    /** Мьют микрофона и звука сохраняется между подключениями. */
    private val _micMuted = MutableStateFlow(false)
    val micMuted: StateFlow<Boolean> = _micMuted.asStateFlow()
    private val _soundMuted = MutableStateFlow(false)
    val soundMuted: StateFlow<Boolean> = _soundMuted.asStateFlow()

    /** Выбор шумодава: обычный/DeepFilterNet — переключается на ходу. */
    enum class NoiseMode { ORDINARY, DEEPFILTER }

    /**
     * Any stored value other than "deepfilternet", including a missing key, starts in ORDINARY
     * mode.
     */
    private val _noiseMode = MutableStateFlow(
        if (prefs.getString("noiseMode", "ordinary") == "deepfilternet")
            NoiseMode.DEEPFILTER else NoiseMode.ORDINARY,
    )
    val noiseMode: StateFlow<NoiseMode> = _noiseMode.asStateFlow()

    /** Подавление DFN в дБ (0..30), по умолчанию 18. */
    private val _dfnAtten = MutableStateFlow(prefs.getInt("dfnAtten", DeepFilter.ATTEN_DEFAULT_DB))
    val dfnAtten: StateFlow<Int> = _dfnAtten.asStateFlow()

    /** Шумодав текущего подключения. */
    private val _processor = MutableStateFlow<DeepFilterProcessor?>(null)
    val processor: StateFlow<DeepFilterProcessor?> = _processor.asStateFlow()

    /**
     * Saves the choice and flips the running processor at once; with no call the choice waits
     * until connect builds the next processor.
     */
    fun setNoiseMode(mode: NoiseMode) {
        _noiseMode.value = mode
        prefs.edit().putString(
            "noiseMode",
            if (mode == NoiseMode.DEEPFILTER) "deepfilternet" else "ordinary",
        ).apply()
        _processor.value?.dfn = mode == NoiseMode.DEEPFILTER
    }

    /**
     * Out-of-range input is clamped before saving, so -5 is stored as 0 and anything above
     * ATTEN_MAX_DB is stored as that maximum.
     */
    fun setDfnAtten(db: Int) {
        val clamped = db.coerceIn(0, DeepFilter.ATTEN_MAX_DB)
        _dfnAtten.value = clamped
        prefs.edit().putInt("dfnAtten", clamped).apply()
        _processor.value?.attenDb = clamped.toFloat()
    }

    /** Громкость каждого участника (0..100), хранится локально. */
    private val _userVolumes = MutableStateFlow<Map<String, Int>>(emptyMap())
    val userVolumes: StateFlow<Map<String, Int>> = _userVolumes.asStateFlow()

    /**
     * Reads the in-memory map first, then the saved preference, and falls back to 100 for a user
     * never adjusted.
     */
    fun userVolume(userId: String): Int =
        _userVolumes.value[userId] ?: prefs.getInt("uv:$userId", 100)

    /**
     * The map is replaced with a new copy instead of being mutated, so the flow emits and
     * collectors see the change; volumes are then reapplied to the live tracks.
     */
    fun setUserVolume(userId: String, percent: Int) {
        val clamped = percent.coerceIn(0, 100)
        _userVolumes.value = _userVolumes.value + (userId to clamped)
        prefs.edit().putInt("uv:$userId", clamped).apply()
        applyVolume()
    }

    /** Усиление микрофона (0..200%) — применяется в шумодаве. */
    private val _micGain = MutableStateFlow(prefs.getInt("micGain", 100))
    val micGain: StateFlow<Int> = _micGain.asStateFlow()

    /**
     * The percentage becomes a linear factor for the processor, so 150 gives a gain of 1.5 and 0
     * silences the capture.
     */
    fun setMicGain(percent: Int) {
        val clamped = percent.coerceIn(0, 200)
        _micGain.value = clamped
        prefs.edit().putInt("micGain", clamped).apply()
        _processor.value?.gain = clamped / 100f
    }

    /** Запрос стрима участника через сервер. */
    suspend fun requestStream(userId: String) {
        // Without an active call there is no conversation to address, so the request is skipped
        // silently.
        val conversationId = _state.value?.conversationId ?: return
        api.streamRequest(conversationId, userId)
    }

    /** Аудиовыход (AudioSwitch): Bluetooth, гарнитура, динамик, наушник. */
    private var audio: AudioSwitchHandler? = null
    /**
     * Both queries fall back to empty or null when no call is running, because the handler exists
     * only between connect and teardown.
     */
    fun audioDevices(): List<AudioDevice> = audio?.availableAudioDevices ?: emptyList()
    fun selectedAudioDevice(): AudioDevice? = audio?.selectedAudioDevice
    fun selectAudioDevice(device: AudioDevice) {
        audio?.selectDevice(device)
    }

    /** Серверное присутствие по каждому чату — бейджи в списке. */
    private val _presence = MutableStateFlow<Map<String, VoicePresence>>(emptyMap())
    val presence: StateFlow<Map<String, VoicePresence>> = _presence.asStateFlow()

    /** Вызывается при каждом входе в канал. */
    var onJoin: () -> Unit = {}

    /** Вызывается при каждой смене состояния звонка. */
    var onStateChanged: (VoiceUi?) -> Unit = {}

    /**
     * Floating is cleared on every teardown, so the window never outlives the call.
     */
    private val _floating = MutableStateFlow(false)
    val floating: StateFlow<Boolean> = _floating.asStateFlow()

    /**
     * Exactly one room at a time; connect and the room event watcher compare against this field to
     * recognise rooms that have become stale.
     */
    private var room: Room? = null
    private var roomJob: Job? = null

    /**
     * A repeated join for the chat that is already active, or still connecting, is ignored; any
     * other call is left first.
     */
    fun join(conversationId: String, title: String) {
        if (_state.value?.conversationId == conversationId) return
        leave()
        onJoin()
        set(VoiceUi(conversationId, title, Phase.CONNECTING, micOn = !_micMuted.value, soundOn = !_soundMuted.value))
        // The state is set before the connect coroutine starts, so connect can later check that
        // this conversation is still the current one.
        scope.launch { connect(conversationId) }
    }

    /**
     * The watch is stopped first because stopWatching needs the current state to find the stream
     * and notify the server; once set(null) runs, that state is gone.
     */
    fun leave() {
        // Does nothing when there is no call.
        stopWatching()
        val joined = _state.value ?: return
        set(null)
        // The event collector is cancelled before the room is disconnected, so the resulting
        // Disconnected event cannot trigger fail on a call the user has left on purpose.
        roomJob?.cancel()
        roomJob = null
        room?.disconnect()
        room?.release()
        room = null
        _processor.value?.release()
        _processor.value = null
        _floating.value = false
        audio?.stop()
        audio = null
        // The presence snapshot is refreshed after leaving so the chat list badge stops counting
        // this user.
        scope.launch {
            try {
                refreshPresence(joined.conversationId)
            } catch (error: Throwable) { /* снимок присутствия не критичен */ }
        }
    }

    /** Подписаться на стрим участника — только на его треки. */
    fun watch(userId: String) {
        // Needs both a live room and a call; a user with no screen-share publication cannot be
        // watched.
        val room = room ?: return
        val joined = _state.value ?: return
        stopWatching()
        val participant = room.remoteParticipants.values
            .firstOrNull { it.identity?.value == "user:$userId" } ?: return
        val publication = participant.getTrackPublication(Track.Source.SCREEN_SHARE)
            as? RemoteTrackPublication ?: return
        // The key joins author and publication, for example "user:7:" plus the publication sid, so
        // the server can tell one stream session from another.
        val key = "user:$userId:" + publication.sid
        // The track can still be null here; the TrackSubscribed branch of the room watcher fills
        // it in when the subscription arrives.
        update { it.copy(watching = Watching(userId, key, publication.track as? VideoTrack)) }
        publication.setSubscribed(true)
        // звук стрима приходит отдельной дорожкой — подписываемся и на неё
        participant.getTrackPublication(Track.Source.SCREEN_SHARE_AUDIO)
            ?.let { (it as? RemoteTrackPublication)?.setSubscribed(true) }
        // The viewer report runs in the background and its failures are ignored, so the local
        // watch stays open even if the server call fails.
        scope.launch {
            try {
                api.streamViewer(joined.conversationId, "join", userId, key)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * The watch is cleared from the UI before unsubscribing, so the view drops the track before it
     * stops receiving frames.
     */
    fun stopWatching() {
        val joined = _state.value ?: return
        val watching = joined.watching ?: return
        // Unsubscribes both the video and the separate audio track of the share; a participant who
        // has already left is simply skipped.
        update(ClearWatching)
        room?.remoteParticipants?.values
            ?.firstOrNull { it.identity?.value == "user:" + watching.userId }
            ?.let { participant ->
                (participant.getTrackPublication(Track.Source.SCREEN_SHARE) as? RemoteTrackPublication)
                    ?.setSubscribed(false)
                // и звук стрима
                (participant.getTrackPublication(Track.Source.SCREEN_SHARE_AUDIO) as? RemoteTrackPublication)
                    ?.setSubscribed(false)
            }
        scope.launch {
            try {
                api.streamViewer(joined.conversationId, "leave", watching.userId, watching.key)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Does nothing when no room exists.
     */
    fun initRenderer(view: TextureViewRenderer) {
        room?.initVideoRenderer(view)
    }

    /**
     * The mute flag flips even without a call, so a preference set before joining becomes micOn in
     * the next join.
     */
    fun toggleMic() {
        _micMuted.value = !_micMuted.value
        // With no call there is no UI state or room to update.
        if (_state.value == null) return
        val on = !_micMuted.value
        update { it.copy(micOn = on) }
        val live = room ?: return
        scope.launch { ToggleMic(live, on)(this) }
        // «говорит» зависит от микрофона — пересчитываем участников
        recompute()
    }

    /** Плавающее окно — только при активном звонке. */
    fun setFloating(on: Boolean) {
        // Requesting floating without a call still stores false.
        _floating.value = on && _state.value != null
    }

    /**
     * The UI flips first; if enabling the camera throws, the flag is reset to false and members
     * are recomputed either way.
     */
    fun toggleCamera() {
        val joined = _state.value ?: return
        val live = room ?: return
        val on = !joined.cameraOn
        update { it.copy(cameraOn = on) }
        scope.launch {
            // включение камеры может бросить — тогда считаем её выключенной
            runCatching { live.localParticipant.setCameraEnabled(on) }.onFailure { error ->
                Log.w("NextVoice", "camera: ${error.javaClass.simpleName}: ${error.message?.take(120)}")
                update { it.copy(cameraOn = false) }
            }
            recompute()
        }
    }

    /**
     * Like toggleMic, the flag survives without a call; with a call, applyVolume sets every remote
     * track to 0 or back to its saved level.
     */
    fun toggleSound() {
        _soundMuted.value = !_soundMuted.value
        if (_state.value == null) return
        update { it.copy(soundOn = !_soundMuted.value) }
        applyVolume()
    }

    /**
     * Ignores every other event type; a payload that fails to decode is dropped without an error.
     */
    fun handle(envelope: EventEnvelope) {
        if (envelope.eventType != "voice_presence") return
        val presence = runCatching {
            appJson.decodeFromJsonElement(VoicePresence.serializer(), envelope.payload)
        }.getOrNull() ?: return
        // The newest snapshot for a conversation replaces the older one; other conversations keep
        // theirs.
        _presence.update { it + (presence.conversationId to presence) }
    }

    /**
     * Exceptions from Api reach the caller; leave and connect both swallow them.
     */
    suspend fun refreshPresence(conversationId: String) {
        val presence = api.voicePresence(conversationId)
        _presence.update { it + (conversationId to presence) }
    }

    /**
     * The first session request may fail because the user is not yet in the channel, so the code
     * joins the channel and asks once more; a failure in that second round fails the call.
     */
    private suspend fun connect(conversationId: String) {
        // Если сессию не дали — вступаем в канал и запрашиваем её ещё раз.
        val session = try {
            try {
                api.rtcSession(conversationId, "audio")
            } catch (e: Throwable) {
                api.joinVoiceChannel(conversationId)
                api.rtcSession(conversationId, "audio")
            }
        } catch (e: Exception) {
            Log.w("NextVoice", "rtc/session failed: ${e.javaClass.simpleName}: ${e.message?.take(200)}")
            return fail("Не удалось войти в канал")
        }
        // ушли, пока ждали ответ: ничего не поднимаем впустую. A room already there comes from an
        // earlier join of this chat whose request answered first.
        if (_state.value?.conversationId != conversationId || room != null) return

        // Приоритет устройств вывода.
        val audioHandler = AudioSwitchHandler(context).apply {
            // AudioSwitch picks the first device in this list that is present, so Bluetooth wins
            // over a wired headset, then the speaker, then the earpiece.
            preferredDeviceList = listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java,
            )
        }
        audio = audioHandler

        // Контекст приложения, не Activity.
        val applicationContext = context.applicationContext
        // The processor takes the saved settings at creation, so changes made between calls apply
        // to the next connection.
        val processor = DeepFilterProcessor(applicationContext).apply {
            // применяем сохранённые настройки
            attenDb = _dfnAtten.value.toFloat()
            gain = _micGain.value / 100f
            dfn = _noiseMode.value == NoiseMode.DEEPFILTER
        }
        _processor.value = processor

        // Adaptive stream and dynacast are turned off, and the capture post-processor is wired in
        // here as well as enabled again after connecting.
        val newRoom = LiveKit.create(
            applicationContext,
            RoomOptions(adaptiveStream = false, dynacast = false),
            // HTTP-клиент берём из Api
            overrides = LiveKitOverrides(
                okHttpClient = api.http,
                audioOptions = AudioOptions(
                    audioHandler = audioHandler,
                    audioProcessorOptions = AudioProcessorOptions(
                        capturePostProcessor = processor,
                        capturePostBypass = false,
                    ),
                ),
            ),
        )
        room = newRoom
        // The room event collector starts before the connection, and roomJob keeps it so every
        // teardown can cancel it.
        roomJob = scope.launch { ConnectWatch(this@VoiceManager, newRoom)(this) }

        try {
            // подключение — на IO-потоке
            withContext(Dispatchers.IO) { ConnectRoom(newRoom, session)(this) }
            // Left meanwhile, maybe for another chat: that leave() already took this room down.
            if (room !== newRoom) return
            // Mic state is read after connecting, so a toggle made while connecting still counts;
            // only an explicit false keeps it off.
            newRoom.localParticipant.setMicrophoneEnabled(_state.value?.micOn != false)
        } catch (e: Exception) {
            Log.w("NextVoice", "livekit connect failed: ${e.javaClass.simpleName}: ${e.message?.take(200)}")
            // A failure from a room that leave or another join has already replaced must not raise
            // an error on the current call.
            if (room !== newRoom) return
            return fail("Не удалось подключиться к каналу")
        }
        // Включаем постобработку захвата шумодавом; сбой здесь не критичен.
        runCatching {
            // Any exception while enabling the processor is swallowed, and the call continues
            // without the post-processing.
            newRoom.audioProcessorIsEnabled = true
            newRoom.audioProcessingController.setCapturePostProcessing(_processor.value)
            newRoom.audioProcessingController.setBypassForCapturePostProcessing(false)
        }
        // Members and volumes are computed only now, because before connecting the room has no
        // participants to read.
        update { it.copy(phase = Phase.CONNECTED) }
        recompute()
        applyVolume()
        try {
            refreshPresence(conversationId)
        } catch (error: Throwable) {
        }
    }

    /** Слушает события комнаты, пока не отменят. */
    internal suspend fun watch(room: Room) {
        // Every branch reads the current state instead of capturing it, since the watched stream
        // and mic flag change while collection runs.
        room.events.events.collect { event ->
            when {
                event is RoomEvent.TrackUnpublished -> {
                    // сняли стрим, который смотрим, — закрываем просмотр
                    if (
                        _state.value?.watching?.let {
                            event.publication.source == Track.Source.SCREEN_SHARE &&
                                event.participant.identity?.value == "user:" + it.userId
                        } == true
                    ) update(ClearWatching)
                    recompute()
                }
                // These events only change who is present, speaking or muted, so the member list
                // is rebuilt from the room.
                event is RoomEvent.ParticipantConnected ||
                    event is RoomEvent.ParticipantDisconnected ||
                    event is RoomEvent.ActiveSpeakersChanged ||
                    event is RoomEvent.TrackMuted ||
                    event is RoomEvent.TrackUnmuted ||
                    event is RoomEvent.TrackUnsubscribed ||
                    event is RoomEvent.LocalTrackSubscribed -> recompute()

                event is RoomEvent.TrackSubscribed -> {
                    // новая дорожка сразу получает свою громкость
                    applyVolume()
                    recompute()
                    // подписка могла прийти позже открытия просмотра — ловим и здесь
                    val watching = _state.value?.watching
                    val track = event.track as? VideoTrack
                    if (
                        watching != null && track != null &&
                            event.publication.source == Track.Source.SCREEN_SHARE &&
                            event.participant.identity?.value == "user:" + watching.userId
                    ) update(SetWatchTrack(watching, track))
                }
                event is RoomEvent.TrackPublished -> {
                    // подписываемся только на стрим, который смотрим
                    if (event.publication.source == Track.Source.SCREEN_SHARE ||
                        event.publication.source == Track.Source.SCREEN_SHARE_AUDIO
                    ) {
                        // Compares the identity without its prefix against the watched author; for
                        // example, with "7" being watched, a share from "user:7" is subscribed and
                        // a share from "user:9" is left unsubscribed.
                        val wanted = _state.value?.watching?.userId ==
                            event.participant.identity?.value?.removePrefix("user:")
                        (event.publication as? RemoteTrackPublication)?.setSubscribed(wanted)
                    }
                    recompute()
                }
                // обрыв текущей комнаты
                event is RoomEvent.Disconnected && this.room == room ->
                    fail("Связь с каналом потеряна")
                else -> Unit
            }
        }
    }

    /**
     * Rebuilds the whole list from the room on every call instead of patching it, so any event
     * order gives the same result.
     */
    private fun recompute() {
        val room = room ?: return
        // Active speakers become plain ids, for example "user:42" becomes "42", to match the
        // Member ids.
        val speaking = room.activeSpeakers.mapNotNull { it.identity?.value?.removePrefix("user:") }.toSet()
        val me = myId()
        // The local row is included only when myId returns an id; it counts as speaking only while
        // the mic publication is present and unmuted and the UI mic flag is on.
        val local = me?.let {
            val micPub = room.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            // «говорит» — только с включённым микрофоном
            val micOn = micPub != null && !(micPub.muted) && (_state.value?.micOn != false)
            val cameraPub = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
            val cameraTrack = (cameraPub?.track as? VideoTrack)?.takeIf { cameraPub.muted.not() }
            Member(it, speaking = (it in speaking) && micOn, micOn = micOn, camera = cameraTrack)
        }
        // Remote participants without an identity are left out of the list.
        val remote = room.remoteParticipants.values.mapNotNull { participant ->
            val userId = participant.identity?.value?.removePrefix("user:") ?: return@mapNotNull null
            val micPub = participant.getTrackPublication(Track.Source.MICROPHONE)
            val screenPub = participant.getTrackPublication(Track.Source.SCREEN_SHARE)
            val cameraPub = participant.getTrackPublication(Track.Source.CAMERA)
            Member(
                userId = userId,
                speaking = userId in speaking,
                micOn = micPub != null && !micPub.muted,
                streaming = screenPub != null && !screenPub.muted,
                camera = (cameraPub?.track as? VideoTrack)?.takeIf { cameraPub.muted.not() },
            )
        }
        // The local member, when present, always comes first, followed by remote participants in
        // the room's map order.
        update { it.copy(members = listOfNotNull(local) + remote) }
    }

    /**
     * Volume is a linear factor: a saved 60 gives 0.6, and with sound off every track gets 0.0.
     */
    private fun applyVolume() {
        val room = room ?: return
        val soundOn = _state.value?.soundOn != false
        for (participant in room.remoteParticipants.values) {
            val userId = participant.identity?.value?.removePrefix("user:") ?: ""
            // A participant without an identity is looked up under an empty user id and so gets
            // the default of 100 unless that key was saved.
            val volume = if (soundOn) userVolume(userId) / 100.0 else 0.0
            for ((publication, _) in participant.audioTrackPublications) {
                // звук демонстрации — без персональной громкости, только вкл/выкл
                val stream = publication.source == Track.Source.SCREEN_SHARE_AUDIO
                // Screen-share audio ignores personal volume and plays at 1.0, or 0.0 when sound
                // is off.
                val effectiveVolume = if (stream) (if (soundOn) 1.0 else 0.0) else volume
                (publication.track as? RemoteAudioTrack)?.setVolume(effectiveVolume)
            }
        }
    }

    /**
     * Performs the same teardown as leave, but the state keeps the error text so the UI can show
     * it; with no call, copy gives null and the state stays empty.
     */
    private fun fail(text: String) {
        roomJob?.cancel(); roomJob = null
        room?.disconnect(); room?.release(); room = null
        _processor.value?.release(); _processor.value = null
        _floating.value = false
        audio?.stop(); audio = null
        set(_state.value?.copy(error = text))
        // The state is cleared 4000 ms later only if the same error is still showing, so a newer
        // join or a different error is not wiped out.
        scope.launch {
            delay(4000)
            if (_state.value?.error == text) set(null)
        }
    }

    /**
     * The only place that writes the state, so the callback fires on every change, including a
     * change to null.
     */
    private fun set(value: VoiceUi?) {
        _state.value = value
        onStateChanged(value)
    }

    /**
     * Does nothing when there is no call, so late room events or toggles cannot bring a left call
     * back.
     */
    private fun update(transform: (VoiceUi) -> VoiceUi) {
        val current = _state.value ?: return
        set(transform(current))
    }
}
