package ru.garveto.next.realtime

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import ru.garveto.next.data.Api
import ru.garveto.next.data.EventEnvelope
import ru.garveto.next.data.Session
import ru.garveto.next.data.appJson

/**
 * Realtime-сокет: WebSocket на [Api.wsBase] с bearer-токеном сессии. Каждый кадр —
 * [EventEnvelope], он уходит в [onEvent]. После обрыва переподключается с растущей паузой
 * и, когда связь вернулась, зовёт [onReconnect] (пропущенное догоняется ресинком).
 */
class RealtimeSocket(
    private val api: Api,
    private val session: Session,
    private val scope: CoroutineScope,
    private val onEvent: (EventEnvelope) -> Unit,
    private val onReconnect: () -> Unit,
) {
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()

    /** В фоне переподключаемся реже. */
    @Volatile var foreground: Boolean = true

    // Api.http has pingInterval(0): keep-alive pings are this socket's job.
    private val client = api.http.newBuilder().pingInterval(20, TimeUnit.SECONDS).build()

    private var ws: WebSocket? = null
    private var running = false
    private var attempt = 0
    private var hadConnection = false
    private var retry: Job? = null

    @Synchronized
    fun start() {
        running = true
        if (ws == null && retry?.isActive != true) connect()
    }

    @Synchronized
    fun stop() {
        running = false
        retry?.cancel(); retry = null
        ws?.close(1000, null); ws = null
        hadConnection = false; attempt = 0
        _connected.value = false
    }

    fun sendTyping(conversationId: String) {
        val frame = buildJsonObject {
            put("event_type", "typing")
            put("payload", buildJsonObject { put("conversation_id", conversationId) })
        }
        ws?.send(frame.toString())
    }

    private fun connect() {
        val token = session.current() ?: return
        val req = Request.Builder().url(api.wsBase).header("Authorization", "Bearer $token").build()
        ws = client.newWebSocket(req, Listener())
    }

    /**
     * A closed or failed socket that is still the current one schedules the next attempt. A handshake
     * refused with 401 ([expired]) first gets a fresh token, as Api's calls do; a refused refresh signs out,
     * one that can't reach the server leaves it to the next attempt.
     */
    @Synchronized
    private fun dropped(socket: WebSocket, expired: Boolean = false) {
        if (socket !== ws) return
        ws = null
        _connected.value = false
        if (!running) return
        // 1, 2, 4 … 30 s; in the background straight to the longest pause.
        val pause = if (foreground) minOf(30_000L, 1000L shl minOf(attempt, 5)) else 30_000L
        attempt++
        retry = scope.launch {
            delay(pause)
            if (expired && !(try { api.refresh() } catch (_: java.io.IOException) { true })) { session.signedOut(); return@launch }
            synchronized(this@RealtimeSocket) { if (running && ws == null) connect() }
        }
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val reconnected = synchronized(this@RealtimeSocket) {
                if (webSocket !== ws) return
                attempt = 0
                _connected.value = true
                hadConnection.also { hadConnection = true }
            }
            if (reconnected) onReconnect()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Unknown or malformed frames are skipped.
            val event = runCatching { appJson.decodeFromString(EventEnvelope.serializer(), text) }.getOrNull()
            if (event != null) onEvent(event)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            dropped(webSocket)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            dropped(webSocket, response?.code == 401)
    }
}
