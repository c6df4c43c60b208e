/*
 * Runs a single one-to-one call: call_* events arrive through handle() and are sent through
 * signal(), while the audio and video go through a LiveKit room. The current call is one immutable
 * CallUi snapshot in the _call flow, which only set(), update() and dismiss() write. The UI calls
 * the intent methods (startOutgoing, accept, reject, hangup and the media toggles). Each of those,
 * and each incoming event, checks the current phase before changing it. end() is the single
 * teardown path: it cancels the timers, stops the tones, releases the room and the proximity lock,
 * and moves the call to ENDED, and a delayed dismiss() later clears it to null.
 */
package ru.garveto.next.call

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import ru.garveto.next.data.Api
import ru.garveto.next.data.EventEnvelope
import ru.garveto.next.data.Session

/**
 * Один личный звонок. Сигнализация — ws-события call_*, медиа — LiveKit.
 * Состояние звонка — [call], UI зовёт intent'ы (accept/reject/hangup/…).
 */
class CallManager(
    private val context: Context,
    private val api: Api,
    private val session: Session,
    private val scope: CoroutineScope,
    private val peerOf: (String) -> PeerInfo?,
) {
    /**
     * The userId is used both as the recipient of signals and, with the prefix "user:", as the
     * peer's identity in the LiveKit room.
     */
    data class PeerInfo(val userId: String, val name: String, val avatarUrl: String?)
    /**
     * An outgoing call goes DIALING → CONNECTING → ACTIVE and an incoming one goes INCOMING →
     * CONNECTING → ACTIVE. Any phase can move to ENDED, which is shown for 1.5 s before the call
     * becomes null.
     */
    enum class Phase { INCOMING, DIALING, CONNECTING, ACTIVE, ENDED }
    /**
     * Each route corresponds to exactly one AudioDevice subclass through routeOf().
     */
    enum class Route { EARPIECE, SPEAKER, WIRED, BLUETOOTH }

    /**
     * activeSince holds SystemClock.elapsedRealtime() milliseconds from the move to ACTIVE and is
     * 0 before that. routes lists the routes that are currently available, and route is the
     * selected one.
     */
    data class CallUi(
        val callId: String,
        val conversationId: String,
        val peer: PeerInfo,
        val video: Boolean,
        val outgoing: Boolean,
        val phase: Phase,
        val status: String,
        val activeSince: Long = 0,
        val micMuted: Boolean = false,
        val cameraOn: Boolean = false,
        val frontCamera: Boolean = true,
        val route: Route = Route.EARPIECE,
        val routes: List<Route> = emptyList(),
        val remoteVideo: VideoTrack? = null,
        val localVideo: VideoTrack? = null,
    )

    /**
     * A null value means there is no call at all. ENDED means the call is still being shown while
     * it closes.
     */
    internal val _call = MutableStateFlow<CallUi?>(null)
    val call: StateFlow<CallUi?> = _call.asStateFlow()

    /** Id текущего пользователя или пустая строка. */
    private val myId: String get() = session.user.value?.id ?: ""

    /** Звонки, по которым я сам отправил сигнал: их эхо с моего id игнорируем. */
    private val ownSignals = HashSet<String>()

    private var room: Room? = null
    private var roomJob: Job? = null
    private var audio: AudioSwitchHandler? = null
    private var ringer: Ringer? = null
    private var timeoutJob: Job? = null
    private var ringback: ToneGenerator? = null

    /** Гашение экрана датчиком приближения — только на EARPIECE-маршруте без камеры. */
    private var proximity: PowerManager.WakeLock? = null

    /** Собеседник не появился в комнате за 30 с — зависший CONNECTING завершаем. */
    private var arrivalJob: Job? = null

    /** Вызывается при смене фазы звонка и при его сбросе. */
    var onPhaseChanged: (CallUi?) -> Unit = {}

    /**
     * Replaces the whole snapshot and always notifies onPhaseChanged, even if the phase is
     * unchanged; it is used for new calls and for clearing.
     */
    private fun set(value: CallUi?) {
        _call.value = value
        onPhaseChanged(value)
    }

    /**
     * Applies block only when a call exists, so a null call stays null. onPhaseChanged fires only
     * when the phase differs, so a mute toggle updates the flow without notifying.
     */
    internal fun update(block: CallUi.() -> CallUi) {
        val before = _call.value
        _call.update { it?.block() }
        val after = _call.value
        if (before?.phase != after?.phase) onPhaseChanged(after)
    }

    /** Текущий звонок, если это именно [callId]. */
    internal fun current(callId: String): CallUi? = _call.value?.takeIf { it.callId == callId }

    // region intents

    /** Начинает исходящий звонок в беседе. */
    fun startOutgoing(conversationId: String, video: Boolean) {
        // A new outgoing call may replace an ENDED one that is still on screen, but never a live
        // call.
        if (_call.value != null && _call.value?.phase != Phase.ENDED) return
        // With no peer for the conversation, the method does nothing and sets no state.
        val peer = peerOf(conversationId) ?: return
        val callId = randomCallId()
        set(CallUi(
            callId = callId, conversationId = conversationId, peer = peer,
            video = video, outgoing = true, phase = Phase.DIALING, status = "Звоним…",
            cameraOn = video, // видеозвонок начинается с включённой камерой
        ))
        // The offer is sent asynchronously, so the UI already shows DIALING while the network
        // request runs.
        scope.launch {
            val ok = signal("call_offer", callId, conversationId, peer.userId,
                if (video) "video" else "audio", livekitSdp())
            // If the offer could not be sent, there is nothing for the peer to cancel, so end()
            // sends no hangup.
            if (!ok) {
                end("Не удалось позвонить: нет связи", send = false)
                return@launch
            }
            // The answer or the end may already have come while the offer was being sent. The status
            // is rewritten, and the ringback started, only while still DIALING.
            if (current(callId)?.phase != Phase.DIALING) return@launch
            update { copy(status = "Ожидание ответа…") }
            startRingback()
            // The job is stored so that both a received call_answer and end() can cancel it.
            timeoutJob = scope.launch { timeoutOutgoing(callId) }
        }
    }

    /**
     * Answers the ringing incoming call; it has no effect in any other phase.
     */
    fun accept() {
        val current = _call.value ?: return
        if (current.phase != Phase.INCOMING) return
        stopRinging()
        // The id is recorded before sending, so the server's echo of this call_answer from my own
        // id is ignored in handle().
        ownSignals.add(current.callId)
        // The phase leaves INCOMING before any network work, so a second tap on accept returns at
        // the phase check above.
        update { copy(phase = Phase.CONNECTING, status = "Подключаем медиаканал…") }
        scope.launch {
            // The peer's answer is sent first; the media connection starts only if that signal
            // succeeded.
            val ok = signal("call_answer", current.callId, current.conversationId, current.peer.userId, null, livekitSdp())
            if (!ok) {
                end("Не удалось ответить: нет связи", send = false)
                return@launch
            }
            connect(current)
        }
    }

    /**
     * Declines the ringing call. end() sends call_reject with the reason "rejected" to the caller.
     */
    fun reject() {
        val current = _call.value ?: return
        if (current.phase != Phase.INCOMING) return
        ownSignals.add(current.callId)
        end("Звонок отклонён", eventType = "call_reject", reason = "rejected")
    }

    /**
     * While the call is ENDED, hangup only closes the screen early instead of waiting for the
     * delayed dismiss.
     */
    fun hangup() {
        val current = _call.value ?: return
        if (current.phase == Phase.ENDED) { dismiss(); return }
        ownSignals.add(current.callId)
        // Cancelling a call that is still ringing at the peer sends the reason "cancelled"; every
        // other phase sends "hangup".
        end("Звонок завершён", reason = if (current.phase == Phase.DIALING) "cancelled" else "hangup")
    }

    // endregion

    // region ws

    fun handle(envelope: EventEnvelope) {
        val payload = envelope.payload
        // Payloads without a string call_id are dropped before any state is read.
        val callId = payloadString(payload, "call_id") ?: return
        val fromUser = payloadString(payload, "from_user_id").orEmpty()
        val conversationId = payloadString(payload, "conversation_id").orEmpty()
        val current = _call.value
        when (envelope.eventType) {
            "call_hangup", "call_reject", "call_answer" -> {
                // Answer, reject and hangup events matter only for the call currently shown.
                if (current == null || current.callId != callId) return
                // An event from my own id is either the echo of my own signal or an action taken
                // on another of my devices.
                if (fromUser == myId) {
                    // эхо моего собственного сигнала
                    if (ownSignals.contains(callId)) return
                    // мой звонок подняли/отклонили на другом моём устройстве
                    if (envelope.eventType == "call_answer" && current.phase == Phase.INCOMING) {
                        end("Отвечено на другом устройстве", send = false)
                    } else if (envelope.eventType != "call_answer" && current.phase == Phase.INCOMING) {
                        end("Отклонено на другом устройстве", send = false)
                    }
                    return
                }
                // A late event after the call has ended must not overwrite the final status.
                if (current.phase == Phase.ENDED) return
                when (envelope.eventType) {
                    "call_answer" -> {
                        if (current.phase != Phase.DIALING) return
                        stopRingback()
                        timeoutJob?.cancel()
                        update { copy(phase = Phase.CONNECTING, status = "Подключаем медиаканал…") }
                        // connect() receives the snapshot taken before the update; it uses only
                        // that snapshot's ids, peer and video flag.
                        scope.launch { connect(current) }
                    }
                    else -> {
                        // The reason is read only for call_reject, so a hangup that carries "busy"
                        // is still reported as the peer ending the call.
                        val busy = envelope.eventType == "call_reject" &&
                            payloadString(payload, "reason") == "busy"
                        val text = when {
                            busy -> "Собеседник занят"
                            envelope.eventType == "call_reject" -> "Собеседник отклонил звонок"
                            current.phase == Phase.INCOMING -> "Пропущенный звонок"
                            else -> "Собеседник завершил звонок"
                        }
                        end(text, send = false)
                    }
                }
            }
            "call_offer" -> {
                // My own offers, echoed or sent from another device, never ring here.
                if (fromUser == myId) return
                // Принимаем только LiveKit-звонки.
                if (payloadString(payload, "transport") != "livekit") return
                // протухший оффер (старше 45 с) не поднимаем
                val at = payloadString(payload, "at")
                // For example, an offer stamped 60 s ago gives an age of 60, which is over 45, so
                // it is dropped. If the timestamp cannot be parsed, age is null and the offer is
                // accepted.
                if (at != null) {
                    val age = runCatching {
                        Duration.between(OffsetDateTime.parse(at).toInstant(), Instant.now()).seconds
                    }.getOrNull()
                    if (age != null && age > 45) return
                }
                // While another call is live, a new callId gets an automatic busy reject, and a
                // repeated offer for the current callId is ignored.
                if (current != null && current.phase != Phase.ENDED) {
                    if (current.callId != callId) scope.launch {
                        signal("call_reject", callId, conversationId, fromUser, null, null, reason = "busy")
                    }
                    return
                }
                val peer = peerOf(conversationId)
                // The name comes from the local peer first, then from the username in the payload,
                // then from a generic label.
                val name = peer?.name
                    ?: payloadString(payload, "from_username")
                    ?: "Собеседник"
                val peerInfo = PeerInfo(fromUser, name, peer?.avatarUrl)
                val video = payloadString(payload, "mode") == "video"
                set(CallUi(
                    callId = callId, conversationId = conversationId, peer = peerInfo,
                    video = video, outgoing = false, phase = Phase.INCOMING,
                    status = if (video) "Входящий видеозвонок" else "Входящий звонок",
                    cameraOn = video,
                ))
                startRinging()
                // An incoming call that is still unanswered after 50 s ends as missed, without
                // sending a signal.
                timeoutJob = scope.launch {
                    delay(50_000)
                    if (current(callId)?.phase == Phase.INCOMING) end("Пропущенный звонок", send = false)
                }
            }
        }
    }

    // endregion

    // region media

    private suspend fun connect(call: CallUi) {
        // Fetches the room session for the call mode. If that fails, the call ends and sends a
        // hangup with the reason media_failed.
        val session = try {
            api.rtcSession(call.conversationId, if (call.video) "video" else "audio")
        } catch (error: Exception) {
            Log.w("NextCall", "rtc/session failed: ${error::class.java.simpleName}: ${error.message?.take(200)}")
            end("Не удалось подключить звонок", reason = "media_failed")
            return
        }
        // connect suspends while fetching the session. If the call ended (it keeps its id while
        // ENDED is shown) or was replaced meanwhile, the room is not created.
        if (current(call.callId).let { it == null || it.phase == Phase.ENDED }) return // звонок завершился, пока получали сессию

        // AudioSwitch выбирает маршрут: гарнитуры в приоритете, затем для видео —
        // спикер, для голоса — динамик у уха.
        val handler = AudioSwitchHandler(context).apply {
            // For a video call the speaker comes before the earpiece; for a voice call the
            // earpiece comes first. Headsets win in both cases.
            preferredDeviceList = if (call.video) {
                listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Speakerphone::class.java,
                    AudioDevice.Earpiece::class.java,
                )
            } else {
                listOf(
                    AudioDevice.BluetoothHeadset::class.java,
                    AudioDevice.WiredHeadset::class.java,
                    AudioDevice.Earpiece::class.java,
                    AudioDevice.Speakerphone::class.java,
                )
            }
            // Every change in the device list or the selection is turned into the UI routes by
            // publishRoutes().
            registerAudioDeviceChangeListener { devices, selected ->
                publishRoutes(devices, selected)
            }
        }
        // The handler is stored so that selectRoute() can reach it, and end() clears it.
        audio = handler

        // The room uses the app's HTTP client and the audio handler built above.
        val newRoom = LiveKit.create(
            context.applicationContext,
            options = RoomOptions(adaptiveStream = false, dynacast = false),
            overrides = LiveKitOverrides(
                okHttpClient = api.http,
                audioOptions = AudioOptions(audioHandler = handler),
            ),
        )
        // The room is stored before connecting, so an end() during the connection still detaches
        // it and passes it to endRoom().
        room = newRoom
        // The room watcher starts before the connection and is cancelled in end() through roomJob.
        roomJob = scope.launch { connectWatchRoom(newRoom, call) }
        try {
            // The connection runs on the IO dispatcher, and any exception from it or from enabling
            // the mic or camera ends the call with media_failed.
            withContext(Dispatchers.IO) { connectRoom(newRoom, session) }
            // Сразу включаем микрофон, а для видеозвонка и камеру.
            newRoom.localParticipant.setMicrophoneEnabled(true)
            if (call.video) newRoom.localParticipant.setCameraEnabled(true)
        } catch (error: Exception) {
            Log.w("NextCall", "livekit connect failed: ${error::class.java.simpleName}: ${error.message?.take(200)}")
            end("Не удалось подключить звонок", reason = "media_failed")
            return
        }
        Log.i("NextCall", "joined: mic published=${newRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null} remotes=${newRoom.remoteParticipants.size}")
        // For a voice call there is no camera publication, so localVideo stays null.
        val camera = newRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
        update { copy(localVideo = camera) }
        // Если собеседник уже в комнате — звонок активен сразу.
        if (newRoom.remoteParticipants.values.any { it.identity?.value == "user:${call.peer.userId}" }) {
            markActive()
        } else {
            watchArrival(call.callId)
        }
        // The proximity sensor is used only for voice calls on the earpiece.
        holdProximity(!call.video && _call.value?.route == Route.EARPIECE)
    }

    /** Следит за событиями комнаты: появление собеседника и его видеотрек. */
    internal suspend fun watchRoom(room: Room, call: CallUi) {
        // The identity is built once and handed to the collector, together with this manager and
        // the call snapshot.
        val peerIdentity = "user:" + call.peer.userId
        room.events.events.collect(WatchRoomCollector(peerIdentity, this, call))
    }

    /**
     * Only one arrival timer exists at a time, because a previous one is cancelled first.
     */
    private fun watchArrival(callId: String) {
        arrivalJob?.cancel()
        arrivalJob = scope.launch {
            delay(30_000)
            // The call ends only if it is still waiting in CONNECTING; an ACTIVE or ENDED call is
            // left alone.
            if (current(callId)?.phase == Phase.CONNECTING) {
                end("Собеседник не подключился", reason = "peer_not_joined")
            }
        }
    }

    /**
     * Moves a connecting call to ACTIVE and starts the call timer.
     */
    internal fun markActive() {
        val current = _call.value ?: return
        // activeSince is set once on the first transition, so a repeated ParticipantConnected does
        // not reset the call timer. An ended call stays ended.
        if (current.phase == Phase.ACTIVE || current.phase == Phase.ENDED) return
        // The peer has arrived, so the 30 s timeout must not end the call.
        arrivalJob?.cancel()
        update { copy(phase = Phase.ACTIVE, status = "", activeSince = SystemClock.elapsedRealtime()) }
    }

    /** Инициализирует рендерер видео для текущей комнаты. */
    fun initRenderer(view: TextureViewRenderer) {
        // Before a room exists or after end(), the renderer is not initialized.
        room?.initVideoRenderer(view)
    }

    /** Переключает микрофон; состояние UI меняется сразу. */
    fun toggleMute() {
        // The UI flag is flipped at once, while the actual mute runs in a coroutine on the same
        // room.
        val room = room ?: return
        val muted = !(_call.value?.micMuted ?: false)
        scope.launch { setMicMuted(room, muted) }
        update { copy(micMuted = muted) }
    }

    fun toggleCamera() {
        val room = room ?: return
        // The target state is the inverse of the cameraOn value in the snapshot.
        val on = !(_call.value?.cameraOn ?: false)
        scope.launch { setCameraOn(room, on) }
    }

    fun flipCamera() {
        // Works only when a local camera track is published.
        val track = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack ?: return
        val front = _call.value?.frontCamera ?: true
        // frontCamera changes only if switchCamera did not throw, so the UI keeps matching the
        // real lens.
        if (runCatching { track.switchCamera(position = if (front) CameraPosition.BACK else CameraPosition.FRONT) }.isSuccess)
            update { copy(frontCamera = !front) }
    }

    /** Выбор маршрута аудио. */
    fun selectRoute(route: Route) {
        val handler = audio ?: return
        // Picks the first available device of the requested route; if none is available, nothing
        // changes.
        val device = handler.availableAudioDevices.firstOrNull { routeOf(it) == route } ?: return
        handler.selectDevice(device)
        // Only the earpiece with the camera off keeps the screen-off lock, so switching to the
        // speaker releases it.
        holdProximity(route == Route.EARPIECE && _call.value?.cameraOn != true)
    }

    private fun publishRoutes(devices: List<AudioDevice>, selected: AudioDevice?) {
        // distinct() collapses several devices of one kind, for example two Bluetooth headsets,
        // into one route.
        val routes = devices.mapNotNull(::routeOf).distinct()
        // With no device selected, the UI shows the earpiece.
        val active = selected?.let(::routeOf) ?: Route.EARPIECE
        update { copy(route = active, routes = routes) }
        holdProximity(active == Route.EARPIECE && _call.value?.cameraOn != true)
    }

    private fun routeOf(device: AudioDevice): Route? = when (device) {
        is AudioDevice.Earpiece -> Route.EARPIECE
        is AudioDevice.Speakerphone -> Route.SPEAKER
        is AudioDevice.WiredHeadset -> Route.WIRED
        is AudioDevice.BluetoothHeadset -> Route.BLUETOOTH
        else -> null // прочие устройства маршрутом не считаем
    }

    /**
     * holdProximity(true) still does nothing unless the call is CONNECTING or ACTIVE.
     */
    internal fun holdProximity(want: Boolean) {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Только во время медиа: пока звонок не принят, экран не гасим.
        val eligible = want && _call.value?.phase?.let { it == Phase.CONNECTING || it == Phase.ACTIVE } == true
        if (eligible) {
            // The lock is created only once per hold and is skipped on devices without a proximity
            // sensor lock.
            if (proximity == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "garveto:call-proximity").apply {
                    // Not reference counted, so a single release frees it. The timeout of 4 × 60 ×
                    // 60 × 1000 = 14,400,000 ms caps it at four hours.
                    setReferenceCounted(false)
                    acquire(4 * 60 * 60 * 1000L)
                }
            }
        } else {
            // With this flag, the screen stays off until the sensor no longer reports an object
            // near it.
            proximity?.takeIf { it.isHeld }?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            proximity = null
        }
    }

    // endregion

    // region teardown

    internal fun end(text: String, send: Boolean = true, eventType: String = "call_hangup", reason: String? = null) {
        // It is idempotent: a second end() on an ended or absent call returns here, so only the
        // first status text stays.
        val current = _call.value ?: return
        if (current.phase == Phase.ENDED) return
        Log.i("NextCall", "end phase=${current.phase} send=$send reason=$reason text=$text")
        if (send) {
            // Marked as my own signal, so the echo of this hangup or reject is ignored.
            ownSignals.add(current.callId)
            scope.launch { signal(eventType, current.callId, current.conversationId, current.peer.userId, reason = reason) }
        }
        timeoutJob?.cancel()
        arrivalJob?.cancel()
        stopRinging()
        stopRingback()
        holdProximity(false)

        // The room reference is cleared synchronously, so the toggles and initRenderer() called
        // after this see no room.
        val oldRoom = room
        room = null
        roomJob?.cancel()
        audio = null
        scope.launch { endRoom(oldRoom) }

        // The video tracks are dropped from the state so the UI stops rendering them.
        update { copy(phase = Phase.ENDED, status = text, remoteVideo = null, localVideo = null) }
        scope.launch {
            // After 1500 ms the call is cleared only if the same callId is still ENDED, so a call
            // started meanwhile is not dismissed.
            delay(1500)
            if (_call.value?.callId == current.callId && _call.value?.phase == Phase.ENDED) dismiss()
        }
    }

    fun dismiss() = set(null)

    // endregion

    // region tones

    /** Рингтон входящего звонка. */
    private fun startRinging() {
        // Any previous ringer is stopped first, so only one rings at a time.
        ringer?.stop()
        ringer = Ringer(context).apply { start() }
    }

    private fun stopRinging() {
        ringer?.stop()
        ringer = null
    }

    private fun startRingback() {
        stopRingback()
        // If the tone generator cannot be created, ringback stays null and the loop below never
        // runs.
        ringback = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70) }.getOrNull()
        scope.launch {
            // Plays a 1000 ms tone every 4000 ms, and stops once the generator is released or the
            // phase leaves DIALING.
            while (ringback != null && _call.value?.phase == Phase.DIALING) {
                ringback?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
                delay(4000)
            }
        }
    }

    private fun stopRingback() {
        // Failures while stopping or releasing are swallowed, and the field is cleared either way.
        ringback?.run { runCatching { stopTone(); release() } }
        ringback = null
    }

    // endregion

    // region helpers

    private suspend fun signal(
        eventType: String, callId: String, conversationId: String, toUserId: String,
        mode: String? = null, transport: JsonObject? = null, reason: String? = null,
    ): Boolean = runCatching {
        // Returns true only if callSignal returned without throwing. The transport argument is
        // always "livekit".
        api.callSignal(eventType, conversationId, toUserId, callId, "livekit", mode, transport, reason)
    }.isSuccess

    /** Маркер транспорта LiveKit для сигналов. */
    private fun livekitSdp(): JsonObject = JsonObject(mapOf("transport" to JsonPrimitive("livekit")))

    /**
     * Takes the first 24 of the 32 hex characters of a random UUID without its dashes.
     */
    private fun randomCallId(): String = UUID.randomUUID().toString().replace("-", "").take(24)

    private fun payloadString(json: JsonObject, key: String): String? {
        // Only JSON string values count; a number or a boolean under the key yields null.
        val primitive = json[key] as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.contentOrNull else null
    }

    // endregion
}
