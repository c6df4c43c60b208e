// Stand-in for the LiveKit Android SDK (io.livekit.android): only the members this app calls.
// A room is a WebSocket to the stub server's room service (url?access_token=token, JSON frames
// joined / participant_connected / participant_disconnected / track_published / track_unpublished /
// track_muted); other participants and their publications arrive as RoomEvents. No media.
package io.livekit.android.room

import io.livekit.android.audio.AudioProcessingController
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class Room internal constructor(
    private val http: OkHttpClient,
    private val audioHandler: AudioSwitchHandler?,
    processor: AudioProcessorInterface?,
) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(flow)

    val localParticipant = LocalParticipant(this)

    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }

    /** Without media nobody speaks. */
    val activeSpeakers: List<Participant> get() = emptyList()

    var audioProcessorIsEnabled = false
    val audioProcessingController = AudioProcessingController(processor)

    @Volatile private var socket: WebSocket? = null
    @Volatile private var left = false

    /** Joins the room: resolves once the server's "joined" frame has arrived. */
    suspend fun connect(url: String, token: String) {
        val joined = CompletableDeferred<Unit>()
        val request = Request.Builder().url(url + "?access_token=" + URLEncoder.encode(token, "UTF-8")).build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
                if (frame.str("type") == "joined") {
                    localParticipant.identity = frame.str("identity")?.let { Participant.Identity(it) }
                    (frame["participants"] as? JsonArray)?.forEach { addParticipant(it.jsonObject, announce = false) }
                    joined.complete(Unit)
                } else handle(frame)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                dropped(IOException("room closed: $code $reason"))
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                dropped(t as? Exception ?: IOException(t))
            }

            private fun dropped(error: Exception) {
                if (!joined.isCompleted) joined.completeExceptionally(error)
                else if (!left) { left = true; audioHandler?.stop(); emit(RoomEvent.Disconnected(error)) }
            }
        })
        try {
            joined.await()
        } catch (e: Throwable) {
            socket?.cancel()
            throw e
        }
        audioHandler?.start()
    }

    fun disconnect() {
        if (left) return
        left = true
        socket?.let { it.send("""{"type":"leave"}"""); it.close(1000, null) }
        audioHandler?.stop()
        emit(RoomEvent.Disconnected(null))
    }

    fun release() {
        socket = null
        synchronized(remotes) { remotes.clear() }
    }

    /** No media: there is nothing to render. */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {}

    internal fun emit(event: RoomEvent) { flow.tryEmit(event) }

    internal fun send(frame: JsonObject) { socket?.send(frame.toString()) }

    /** The microphone is captured: the capture post-processor gets its format (48 kHz mono). */
    internal fun captureStarted() {
        audioProcessingController.capturePostProcessor?.initializeAudioProcessing(48000, 1)
    }

    private fun handle(frame: JsonObject) {
        when (frame.str("type")) {
            "participant_connected" -> (frame["participant"] as? JsonObject)?.let { addParticipant(it, announce = true) }
            "participant_disconnected" -> {
                val id = frame.str("identity") ?: return
                val p = synchronized(remotes) { remotes.remove(Participant.Identity(id)) } ?: return
                emit(RoomEvent.ParticipantDisconnected(p))
            }
            "track_published" -> {
                val p = remote(frame) ?: return
                (frame["track"] as? JsonObject)?.let { addTrack(p, it) }
            }
            "track_unpublished" -> {
                val p = remote(frame) ?: return
                val pub = synchronized(p.publications) { p.publications.remove(frame.str("sid")) } ?: return
                (pub as? RemoteTrackPublication)?.setSubscribed(false)
                emit(RoomEvent.TrackUnpublished(pub, p))
            }
            "track_muted" -> {
                val p = remote(frame) ?: return
                val pub = synchronized(p.publications) { p.publications[frame.str("sid")] } ?: return
                val muted = (frame["muted"] as? JsonPrimitive)?.booleanOrNull ?: return
                pub.muted = muted
                // These events carry nothing here, while LiveKit's TrackMuted and TrackUnmuted
                // name the participant and the publication, so a listener cannot tell which track
                // changed.
                emit(if (muted) RoomEvent.TrackMuted() else RoomEvent.TrackUnmuted())
            }
        }
    }

    private fun remote(frame: JsonObject): RemoteParticipant? =
        frame.str("identity")?.let { synchronized(remotes) { remotes[Participant.Identity(it)] } }

    private fun addParticipant(info: JsonObject, announce: Boolean) {
        val identity = Participant.Identity(info.str("identity") ?: return)
        val p = RemoteParticipant(this, identity)
        synchronized(remotes) { remotes[identity] = p }
        if (announce) emit(RoomEvent.ParticipantConnected(p))
        (info["tracks"] as? JsonArray)?.forEach { addTrack(p, it.jsonObject) }
    }

    /** A new remote publication is announced and then subscribed, as with auto-subscribe. */
    private fun addTrack(p: RemoteParticipant, track: JsonObject) {
        val sid = track.str("sid") ?: return
        val source = runCatching { Track.Source.valueOf(track.str("source")!!.uppercase()) }.getOrNull() ?: return
        val kind = if (track.str("kind") == "video") Track.Kind.VIDEO else Track.Kind.AUDIO
        val muted = (track["muted"] as? JsonPrimitive)?.booleanOrNull ?: false
        val pub = RemoteTrackPublication(sid, source, kind, muted, p)
        synchronized(p.publications) { p.publications[sid] = pub }
        emit(RoomEvent.TrackPublished(pub, p))
        pub.setSubscribed(true)
    }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
}
