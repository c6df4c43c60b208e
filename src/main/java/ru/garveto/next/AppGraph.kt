/*
 * Builds the app's shared services once around one supervised IO coroutine scope, then connects
 * their callbacks so that chat events reach calls, voice and sound alerts. A session-user
 * collector keeps the signed-in flag current and stops the socket when authentication disappears.
 * The key-request flow generates an ephemeral key pair, registers it with the server, and polls
 * until another device approves, declines or the deadline passes. Login, foreground changes and
 * logout each run the socket, resync and key steps in a fixed order.
 */
package ru.garveto.next

import android.app.Application
import android.os.Build
import android.util.Log
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import coil.memory.MemoryCache
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.garveto.next.call.CallManager
import ru.garveto.next.call.CallService
import ru.garveto.next.call.RingtoneCache
import ru.garveto.next.call.SoundAlertPlayer
import ru.garveto.next.call.VoiceManager
import ru.garveto.next.call.VoiceService
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.crypto.E2ECrypto
import ru.garveto.next.data.Api
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.DiskCache
import ru.garveto.next.data.E2EBackupResponse
import ru.garveto.next.data.KeyState
import ru.garveto.next.data.Session
import ru.garveto.next.data.Vault
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore
import ru.garveto.next.media.Outgoing
import ru.garveto.next.push.Push
import ru.garveto.next.realtime.RealtimeSocket

/**
 * Composition root: builds the app's object graph once.
 */
class AppGraph(private val app: Application) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling every other job launched on
     * this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val crypto = E2ECrypto(LazySodiumAndroid(SodiumAndroid()))
    val session = Session(app, Vault(app), crypto)
    val api = Api(BuildConfig.API_ORIGIN, session).apply { stickerDir = File(app.cacheDir, "stickers") }
    private val cache = DiskCache(app)
    /**
     * session::current is passed as a function reference, so the media store reads the session at
     * each use instead of capturing a value at construction.
     */
    val media = MediaStore(app, crypto, BuildConfig.API_ORIGIN, session::current, scope, api.http)
    val chats = ChatRepository(api, session, cache, crypto, scope, media, Outgoing.dir(app))
    /**
     * The trailing lambda launches a resync on scope instead of running it inside the socket's own
     * callback.
     */
    val socket = RealtimeSocket(api, session, scope, chats::handle) {
        scope.launch { chats.resync() }
    }
    /**
     * The resolver maps a conversation id to the peer's id, title and avatar, and yields null when
     * the conversation or its peer is unknown.
     */
    val calls = CallManager(app, api, session, scope) { convId ->
        val me = session.user.value?.id ?: ""
        chats.conversation(convId)?.peer(me)?.let {
            CallManager.PeerInfo(it.id, it.title, it.avatarUrl)
        }
    }
    val voice = VoiceManager(app, api, scope) { session.user.value?.id }

    /** Sound alerts play only while connected to the conversation's voice room with sound on. */
    val soundAlerts = SoundAlertPlayer(app, api, scope) { convId ->
        val v = voice.state.value
        // For example, a voice room that is still connecting, or has sound off, suppresses alerts
        // even for the matching conversation.
        v != null && v.conversationId == convId &&
            v.phase == VoiceManager.Phase.CONNECTED && v.soundOn
    }

    /**
     * Seeded from the session at construction; afterwards the user collector, login and logout
     * keep it current.
     */
    private val _signedIn = MutableStateFlow(session.signedIn)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    init {
        // Coil image loader: resolve MediaRef through the media store.
        Coil.setImageLoader(
            ImageLoader.Builder(app)
                .components {
                    // MediaRef values go through the media store's fetcher and keyer, so both
                    // memory-cache keys and loading are handled there.
                    add(media.RefFetcherFactory(), MediaRef::class.java)
                    add(MediaStore.RefKeyer(), MediaRef::class.java)
                    // ImageDecoderDecoder relies on the platform ImageDecoder, which exists only
                    // from API 28, so older devices keep Coil's default decoders.
                    if (Build.VERSION.SDK_INT >= 28) add(ImageDecoderDecoder.Factory())
                }
                .memoryCache { MemoryCache.Builder(app).maxSizePercent(0.20).build() }
                .okHttpClient { api.http }
                .build(),
        )

        // These callbacks are assigned after construction because the objects refer to one another
        // and cannot all be passed as constructor arguments.
        chats.sendTyping = socket::sendTyping
        chats.onCallEvent = calls::handle
        soundAlerts.myId = { session.user.value?.id }
        chats.onVoiceEvent = {
            voice.handle(it)
            soundAlerts.handle(it)
        }
        // A call that is present and not ENDED forces the voice room to be left, while the service
        // sync runs on every phase change, null included.
        calls.onPhaseChanged = { call ->
            if (call != null && call.phase != CallManager.Phase.ENDED) voice.leave() // one call at a time
            CallService.sync(app, call, chats.foreground)
        }
        // Joining a voice room ends any 1:1 call.
        voice.onJoin = { if (calls.call.value != null) calls.hangup() }
        // A null state or sound switched off stops every alert that is playing.
        voice.onStateChanged = { VoiceService.sync(app, it); if (it == null || !it.soundOn) soundAlerts.stopAll() }

        // Upload any stored crash log.
        if (session.signedIn) scope.launch { CrashLog.upload(app, api) }

        // Track the session user; when it vanishes, stop the socket.
        scope.launch {
            // Authenticated means a user and a current session together; the socket stops only on
            // the transition from signed in to signed out.
            session.user.collect { u ->
                val authed = u != null && session.current() != null
                if (_signedIn.value && !authed) socket.stop()
                _signedIn.value = authed
            }
        }
        if (session.signedIn) socket.start()

        // Signed in without a usable key: ask another device for it automatically.
        if (session.signedIn) {
            // READY, NO_ACCOUNT_KEY and null need no action; any other key state starts a key
            // request.
            when (session.keyState.value) {
                KeyState.READY, KeyState.NO_ACCOUNT_KEY, null -> Unit
                else -> requestKeyFromOtherDevice()
            }
        }
    }

    fun onForeground(fg: Boolean) {
        chats.foreground = fg
        socket.foreground = fg
        if (fg && session.signedIn) {
            // Each return to the foreground while signed in restarts the socket, refreshes chats
            // and syncs ringtones, all launched without being awaited.
            socket.start(); chats.onBecameVisible(); scope.launch { chats.resync() }; scope.launch { RingtoneCache.sync(app, api) }
        }
    }

    /** Running request for the account key from another device. */
    private var keyRequestJob: kotlinx.coroutines.Job? = null

    /**
     * code is derived from the ephemeral public key; status drives what the UI shows.
     */
    data class KeyRequestUi(val code: String, val status: Status) {
        enum class Status { WAITING, DECLINED, EXPIRED, FAILED }
    }

    private val _keyRequest = MutableStateFlow<KeyRequestUi?>(null)
    val keyRequest: StateFlow<KeyRequestUi?> = _keyRequest.asStateFlow()

    fun requestKeyFromOtherDevice() {
        // At most one request runs at a time, and none starts once the key is READY or the account
        // has no published public key.
        if (keyRequestJob?.isActive == true) return
        if (session.keyState.value == KeyState.READY) return
        val accountPub = session.user.value?.e2ePublicKey?.trim() ?: return
        if (accountPub.isEmpty()) return
        keyRequestJob = scope.launch {
            // A fresh 32-byte private key is made per request and used only to open the approved
            // reply.
            val priv = crypto.randomBytes(32)
            val pubB64 = E2ECrypto.b64(crypto.publicKeyFor(priv))
            val code = keyRequestCode(crypto.publicKeyFor(priv))
            // The finally block zeroes the private key on every exit, whether the request
            // succeeds, fails or is cancelled.
            try {
                val created = api.createKeyRequest(pubB64, "Garveto Test (Android ${android.os.Build.MODEL})")
                _keyRequest.value = KeyRequestUi(code, KeyRequestUi.Status.WAITING)
                // 10 * 60 * 1000 = 600000 ms, so with a 2-second pause per poll this makes roughly
                // 300 polls at most.
                val deadline = System.currentTimeMillis() + 10 * 60 * 1000

                while (System.currentTimeMillis() < deadline) {
                    delay(2000)
                    // A 404 leaves the loop and leads to EXPIRED; other API errors and IO errors
                    // just poll again.
                    val r = try { api.keyRequest(created.id) }
                        catch (e: ApiException) { if (e.code == 404) break; continue }
                        catch (_: IOException) { continue }
                    when (r.status) {
                        "approved" -> {
                            val sealed = r.ciphertext; val nc = r.nonce
                            // The key is opened only when the sender's public key equals the
                            // account key and both ciphertext and nonce are present.
                            val key = if (r.senderPublicKey == accountPub && sealed != null && nc != null) {
                                crypto.boxOpen(E2ECrypto.unb64(sealed), E2ECrypto.unb64(nc),
                                           E2ECrypto.unb64(accountPub), priv)
                            } else null
                            if (key != null && session.acceptKeyFromDevice(key)) {
                                _keyRequest.value = null
                                chats.resync()
                                return@launch
                            }
                            // Approved, but the key could not be used: show failure.
                            _keyRequest.value = KeyRequestUi(code, KeyRequestUi.Status.FAILED)
                            return@launch
                        }
                        "declined" -> {
                            _keyRequest.value = KeyRequestUi(code, KeyRequestUi.Status.DECLINED)
                            return@launch
                        }
                        else -> Unit // pending — keep polling
                    }
                }
                _keyRequest.value = KeyRequestUi(code, KeyRequestUi.Status.EXPIRED)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _keyRequest.value = KeyRequestUi(code, KeyRequestUi.Status.FAILED)
            } finally { priv.fill(0) }
        }
    }

    sealed interface LoginResult {
        data class Ok(val keyState: KeyState) : LoginResult
        data class Error(val message: String) : LoginResult
    }

    /** Runs on [scope] rather than in the caller's coroutine. */
    suspend fun login(login: String, password: String): LoginResult =
        scope.async { loginWork(login, password) }.await()

    /**
     * The work is async on scope, so a cancelled caller stops awaiting while the login itself
     * still completes.
     */
    private suspend fun loginWork(login: String, password: String): LoginResult {
        return try {
            val resp = api.login(login.trim(), password)
            session.replace(resp)
            // Fetch the E2E backup, retrying a few times.
            val backup = fetchBackupWithRetry()
            // backup is null when all three fetch attempts failed; restoreKey also receives the
            // password.
            val state = session.restoreKey(resp.user, backup, password)
            // No key after a successful login: ask another device for it automatically.
            val keyReady = state == KeyState.READY || state == KeyState.NO_ACCOUNT_KEY
            // The key request runs as its own job and is not awaited, so login returns without
            // waiting for another device.
            if (!keyReady) requestKeyFromOtherDevice()
            _signedIn.value = true
            Push.register(app)
            // Login marks the app as foreground, since it is done from the visible UI.
            socket.start(); socket.foreground = true
            scope.launch { chats.resync() }
            LoginResult.Ok(state)
        } catch (e: ApiException) {
            // 400 and 401 both map to the wrong-credentials message; other codes use the exception
            // message, or the code when the message is null.
            LoginResult.Error(if (e.code == 401 || e.code == 400) "Неверный логин или пароль"
                              else e.message ?: "Ошибка ${e.code}")
        } catch (e: IOException) {
            LoginResult.Error("Нет связи с сервером")
        }
    }

    /** Тянет E2E-бэкап, до трёх попыток с растущей паузой; при неудаче — null. */
    private suspend fun fetchBackupWithRetry(): E2EBackupResponse? {
        // Pauses grow 1 s, 2 s, 3 s, and the last pause also runs before null is returned, so a
        // total failure waits about 6 s.
        repeat(3) { attempt ->
            try {
                return api.e2eBackup()
            } catch (e: Exception) {
                if (e is CancellationException) throw e // не глотаем отмену, как обычную ошибку
                Log.w("NextKey", "e2e-backup fetch failed (try ${attempt + 1}): ${e.javaClass.simpleName}")
                delay(1000L * (attempt + 1))
            }
        }
        return null
    }

    /**
     * Teardown runs in order: leave voice, cancel the key request, stop the socket, clear chats,
     * drop the session, and only then mark the app signed out.
     */
    fun logout() {
        voice.leave()
        keyRequestJob?.cancel(); _keyRequest.value = null
        socket.stop(); chats.clear(); session.logout(); _signedIn.value = false
    }
}
