/*
 * Wraps the server's JSON HTTP API for the app. Most public suspend methods give a method, path,
 * optional query and JSON body to call(), which builds the URL under base, attaches the bearer
 * from TokenSource, runs on Dispatchers.IO and decodes the reply with the given serializer, or
 * returns Unit. A 401 on an authenticated call runs refresh(), which stores new tokens through
 * TokenSource.replace; the request is then repeated once. File transfers go through uploadClient,
 * which has longer timeouts, and repeat the same refresh-and-retry step by hand. Failed responses
 * become ApiException with the status code, plus the server's "detail" text where it is parsed.
 * Sticker bytes can be cached on disk under stickerDir.
 */
package ru.garveto.next.data

import java.io.File
import java.io.IOException
import java.net.Proxy
import java.net.URLDecoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.BufferedSink
import ru.garveto.next.media.CreateStickerSetIn
import ru.garveto.next.media.StickerSetOut
import ru.garveto.next.ui.LinkCard

class Api(origin: String, private val tokens: TokenSource) {

    /**
     * A null from current() sends requests with no Authorization header. replace() is called from
     * refresh, and a throw there (an IOException aside) counts as a failed refresh.
     */
    interface TokenSource {
        /**
         * Read each time a request is built, so the retry after refresh picks up the token that
         * replace() just stored.
         */
        fun current(): String?
        @Throws(IOException::class)
        fun replace(response: TokenResponse)
        /**
         * Called by call() when an authenticated request still ends in 401. That happens when
         * refresh() returned false, or when the retried request got 401 again.
         */
        fun signedOut()
    }

    /**
     * The trailing slash matters. addPathSegments and resolve("./…") then append below /api/
     * instead of replacing its last segment.
     */
    val base: HttpUrl = "$origin/api/".toHttpUrl()
    /// WebSocket base from the same origin (https→wss, http→ws).
    val wsBase: String =
        origin.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"

    /// Дисковый кэш стикеров (см. stickerBytes); null — без кэша.
    @Volatile
    var stickerDir: File? = null

    /**
     * Shared client for JSON calls and small downloads: 15 s connect timeout, 30 s read timeout,
     * WebSocket pings off (interval 0), and ApiInterceptor on every request. uploadClient is
     * derived from it with newBuilder, so it keeps the same interceptor.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .apply {
            if (origin.startsWith("http://")) {
                // Plain-HTTP origin: bypass any system proxy.
                proxy(Proxy.NO_PROXY)
            }
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .addInterceptor(ApiInterceptor())
        .build()

    /// Тот же пул соединений — только тайм-ауты длиннее под долгую
    /// заливку/скачивание файлов.
    private val uploadClient: OkHttpClient by lazy {
        // newBuilder shares http's connection pool and dispatcher; only the write and read
        // timeouts change. Because of by lazy, the client is built on the first file transfer.
        http.newBuilder()
            .writeTimeout(5, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()
    }

    /**
     * Returns whatever TokenSource holds right now, without checking it or refreshing.
     */
    fun bearer(): String? = tokens.current()

    /**
     * authenticated = false means no Authorization header is sent. A 401 here (for example, wrong
     * credentials) is thrown as ApiException with no refresh and no signedOut.
     */
    suspend fun login(login: String, password: String): TokenResponse = call(
        "POST", "auth/login",
        body = appJson.encodeToString(LoginRequest(login, password)),
        out = TokenResponse.serializer(),
        authenticated = false,
    )

    suspend fun me(): UserPublic = call("GET", "users/me", out = UserPublic.serializer())

    suspend fun bots(): List<BotOut> = call("GET", "bots", out = ListSerializer(BotOut.serializer()))

    suspend fun createBot(name: String, webhookUrl: String?): BotCreated = call(
        "POST", "bots",
        body = buildJsonObject {
            put("name", name)
            // put with a null String? writes JSON null, so a missing webhook is sent explicitly as
            // "webhook_url": null rather than left out.
            put("webhook_url", webhookUrl)
        }.toString(),
        out = BotCreated.serializer(),
    )

    /**
     * A POST needs a body in OkHttp, hence "{}". Only the token field of the reply is returned.
     */
    suspend fun rotateBotToken(botId: String): String =
        call("POST", "bots/$botId/rotate-token", body = "{}", out = BotToken.serializer()).token

    /**
     * Fixed terms for every invite: 50 uses, 168 hours (seven days). Only the link field of the
     * reply is returned.
     */
    suspend fun createInvite(): String = call(
        "POST", "invites",
        body = """{"max_uses":50,"expires_hours":168,"note":"invite-link"}""",
        out = InviteCreated.serializer(),
    ).link

    // PATCH /users/me/profile — partial profile update.
    suspend fun updateProfile(update: ProfileUpdate): UserPublic = call(
        "PATCH", "users/me/profile",
        body = appJson.encodeToString(update),
        out = UserPublic.serializer(),
    )

    // POST /users/me/avatar — multipart upload; the response is the
    // updated UserPublic.
    suspend fun uploadAvatar(file: File, mime: String): UserPublic = withContext(Dispatchers.IO) {
        // First attempt. On a 401, and only if refresh() succeeds, the first response is closed to
        // free its connection and the whole multipart request is rebuilt and sent again. A second
        // 401 is thrown as ApiException; signedOut is not called on this path.
        var resp = avatarOnce(file, mime)
        if (resp.code == 401 && refresh()) { resp.close(); resp = avatarOnce(file, mime) }
        resp.use {
            // The body is read before the status check so that an error reply can still give its
            // "detail" text.
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful)
                throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            appJson.decodeFromString<UserPublic>(text)
        }
    }

    /**
     * Blocks on execute(), so it must run off the main thread; uploadAvatar wraps it in
     * Dispatchers.IO. The body is rebuilt on each call, so a retry reads the file from disk again.
     */
    private fun avatarOnce(file: File, mime: String): Response {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", file.name,
                file.asRequestBody(mime.toMediaType()),
            )
            .build()
        // addPathSegments splits on "/", so this adds three segments under /api/.
        val url = base.newBuilder().addPathSegments("users/me/avatar").build()
        return uploadClient.newCall(
            Request.Builder().url(url).post(body).also { req ->
                tokens.current()?.let { req.header("Authorization", "Bearer $it") }
            }.build()
        ).execute()
    }

    // GET /users/me/e2e-backup → null на 404 (бэкапа ещё нет).
    @Throws(ApiException::class)
    suspend fun e2eBackup(): E2EBackupResponse? {
        return try {
            call("GET", "users/me/e2e-backup", out = E2EBackupResponse.serializer())
        } catch (e: ApiException) {
            // Only 404 becomes null. Any other status, including a final 401 that has already
            // signed out, is thrown on.
            if (e.code == 404) null else throw e
        }
    }

    // POST /users/me/key-requests — запрос передачи ключа с другого
    // устройства под переданный публичный ключ.
    suspend fun createKeyRequest(publicKey: String, label: String): KeyRequestOut = call(
        "POST", "users/me/key-requests",
        body = appJson.encodeToString(KeyRequestCreate(publicKey, label)),
        out = KeyRequestOut.serializer(),
    )

    // GET /users/me/key-requests/<id> — текущее состояние запроса.
    suspend fun keyRequest(id: String): KeyRequestOut =
        call("GET", "users/me/key-requests/$id", out = KeyRequestOut.serializer())

    // Нативный краш → на сервер: только сборка (до 120 символов) и текст трейса.
    suspend fun reportCrash(build: String, text: String) {
        // out = null makes call() skip decoding and return Unit; the response body is read and
        // dropped.
        call<Unit>(
            "POST",
            "diagnostics/native-crash",
            body = buildJsonObject {
                put("build", build.take(120))
                put("text", text)
            }.toString(),
            out = null,
        )
    }

    suspend fun conversations(): List<Conversation> =
        call("GET", "conversations", out = ListSerializer(Conversation.serializer()))

    /// Last message + badges for the given conversations, batched by 40 ids
    /// per request (/conversations/previews?ids=...&limit=1).
    suspend fun previews(ids: List<String>): List<ConversationPreview> {
        val out = mutableListOf<ConversationPreview>()
        // Requests run one after another in batches of 40. For example, 95 ids give requests of
        // 40, 40 and 15, and the results are joined in that order. An empty list sends nothing and
        // returns an empty list. If any batch throws, the results collected so far are lost.
        for (chunk in ids.chunked(40)) {
            out += call(
                "GET", "conversations/previews",
                query = mapOf("ids" to chunk.joinToString(","), "limit" to "1"),
                out = ListSerializer(ConversationPreview.serializer()),
            )
        }
        return out
    }

    suspend fun messages(
        conversationId: String,
        beforeMessageId: String? = null,
        limit: Int = 50,
    ): List<Message> = call(
        "GET", "conversations/$conversationId/messages",
        query = buildMap {
            // limit is sent as text. before_message_id is added only when given, so a null leaves
            // the parameter out entirely.
            put("limit", "$limit")
            beforeMessageId?.let { put("before_message_id", it) }
        },
        out = ListSerializer(Message.serializer()),
    )
    suspend fun send(conversationId: String, create: MessageCreate): Message =
        call(
            "POST", "conversations/$conversationId/messages",
            body = appJson.encodeToString(create),
            out = Message.serializer(),
        )

    /// Прогресс байтовый (тело стримится по OkHttp). 401 ретраим
    /// один раз после рефреша токена.
    suspend fun upload(
        conversationId: String,
        file: File,
        fileName: String,
        onProgress: (Float) -> Unit,
    ): MediaUploaded = withContext(Dispatchers.IO) {
        // Same refresh-and-retry as uploadAvatar. The retry writes the body again from the start,
        // so onProgress restarts from 0.
        var resp = uploadOnce(file, fileName, conversationId, onProgress)
        if (resp.code == 401 && refresh()) {
            resp.close()
            resp = uploadOnce(file, fileName, conversationId, onProgress)
        }
        resp.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful)
                throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            appJson.decodeFromString<MediaUploaded>(text)
        }
    }

    private suspend fun uploadOnce(
        file: File, fileName: String, conversationId: String,
        onProgress: (Float) -> Unit,
    ): Response {
        // The length is taken once, before streaming. The same value is declared as contentLength
        // and used as the denominator for progress.
        val total = file.length()
        // Тело стримится в сокет по мере чтения с диска блоками по 64 КБ.
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = total
            // writeTo may run more than once, for example on the 401 retry. Each run reopens the
            // file and starts sent again at 0.
            override fun writeTo(sink: BufferedSink) {
                var sent = 0L
                file.inputStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        sink.write(buf, 0, n)
                        sent += n
                        // Fraction of declared bytes sent so far. A 256 KiB file gives 0.25, 0.5,
                        // 0.75 and 1.0 in 64 KiB steps. For an empty file, read returns -1 at
                        // once, so onProgress is never called. The callback runs on whatever
                        // thread is writing the request body.
                        onProgress(if (total > 0) sent.toFloat() / total else 0f)
                    }
                }
            }
        }
        val multipart = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, body)
            .build()
        val url = base.newBuilder()
            .addPathSegments("conversations/$conversationId/upload").build()
        // Uses the suspending await() instead of execute(), unlike the other uploadClient calls,
        // which block inside withContext(Dispatchers.IO).
        return uploadClient.newCall(
            Request.Builder().url(url).post(multipart).apply {
                tokens.current()?.let { header("Authorization", "Bearer $it") }
            }.build()
        ).await()
    }

    /// Отдаёт файл на сервер для подготовки обрезки; ответ — байты.
    suspend fun prepareTrim(file: File, mime: String): ByteArray = postForBytes(
        "voice-sounds/prepare-trim",
        MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file", file.name,
                file.asRequestBody(mime.toMediaType()),
            )
            .build(),
    ).first

    // ── Media fetch ──────────────────────────────────────────────────
    suspend fun mediaFetchAllowed(): Boolean = try {
        // Only an "allowed" whose content is "true" counts, which covers JSON true and the string
        // "true". Any error, network errors included, reads as not allowed; a cancellation comes
        // through.
        val s = call("GET", "media-fetch/state", out = JsonObject.serializer())
        (s["allowed"] as? JsonPrimitive)?.content == "true"
    } catch (e: CancellationException) { throw e } catch (_: Throwable) { false }

    /// Создаёт задачу скачивания; отдаёт job-json.
    suspend fun startMediaFetch(url: String, mode: String = "audio"): JsonObject =
        call(
            "POST", "media-fetch/jobs",
            body = buildJsonObject {
                // mode defaults to "audio". Both values are sent as JSON strings.
                put("url", url)
                put("mode", mode)
            }.toString(),
            out = JsonObject.serializer(),
        )

    suspend fun mediaFetchJob(id: String): JsonObject =
        call("GET", "media-fetch/jobs/$id", out = JsonObject.serializer())

    /// Качает медиа-файл задачи в dest (поток на диск); отдаёт число
    /// записанных байт. 401 → рефреш и повтор.
    suspend fun mediaFetchFile(id: String, dest: File): Long = withContext(Dispatchers.IO) {
        // Same refresh-and-retry as the upload methods, through uploadClient's longer timeouts.
        var resp = mediaFetchFileOnce(id)
        if (resp.code == 401 && refresh()) { resp.close(); resp = mediaFetchFileOnce(id) }
        resp.use {
            // The body is read as text only on failure. A successful body is streamed straight to
            // disk and never held in memory.
            if (!it.isSuccessful) {
                val text = it.body?.string().orEmpty()
                throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            }
            // dest is overwritten from the start. copyTo returns the number of bytes copied, and
            // that count becomes the value of use and so the function's result.
            dest.outputStream().use { out ->
                it.body!!.byteStream().copyTo(out)
            }
        }
    }

    /**
     * Request.Builder defaults to GET when no method is set.
     */
    private fun mediaFetchFileOnce(id: String): Response {
        val url = base.newBuilder().addPathSegments("media-fetch/jobs/$id/file").build()
        return uploadClient.newCall(
            Request.Builder().url(url).apply {
                tokens.current()?.let { header("Authorization", "Bearer $it") }
            }.build()
        ).execute()
    }

    /// POST с пустым телом → байты звука + имя из заголовка X-Sound-Name
    /// (URL-кодированное UTF-8).
    suspend fun mediaFetchSound(id: String): Pair<ByteArray, String?> =
        postForBytes(
            "media-fetch/jobs/$id/sound",
            ByteArray(0).toRequestBody(null),
        )

    /// POST через uploadClient; отдаёт байты ответа и декодированный
    /// X-Sound-Name. 401 → рефреш и один повтор.
    private suspend fun postForBytes(
        path: String,
        body: RequestBody,
    ): Pair<ByteArray, String?> = withContext(Dispatchers.IO) {
        // Rebuilds only the URL and request. The same RequestBody object is sent on both attempts,
        // so it must be one that can be written twice, as file- and byte-array bodies can.
        fun once(): Response {
            val url = base.newBuilder().addPathSegments(path).build()
            return uploadClient.newCall(
                Request.Builder().url(url).post(body).apply {
                    tokens.current()?.let { header("Authorization", "Bearer $it") }
                }.build()
            ).execute()
        }
        var resp = once()
        if (resp.code == 401 && refresh()) { resp.close(); resp = once() }
        resp.use {
            if (!it.isSuccessful) {
                val text = it.body?.string().orEmpty()
                throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            }
            // Имя приходит URL-кодированным; если не декодируется — null.
            val name = it.header("X-Sound-Name")?.let { raw ->
                runCatching {
                    // URLDecoder turns "+" into a space and %XX sequences into UTF-8 characters;
                    // for example, "a%20b" becomes "a b". A malformed escape throws, and
                    // runCatching turns that into a null name.
                    URLDecoder.decode(raw, "UTF-8")
                }.getOrNull()
            }
            // bytes() reads the whole response into memory before the pair is returned.
            Pair(it.body!!.bytes(), name)
        }
    }

    /**
     * scope is passed unchecked as a query parameter. Any value the server accepts works.
     */
    suspend fun deleteConversation(conversationId: String, scope: String) =
        call<Unit>("DELETE", "conversations/$conversationId", query = mapOf("scope" to scope), out = null)

    suspend fun leaveConversation(conversationId: String) =
        call<Unit>("POST", "conversations/$conversationId/leave", body = "{}", out = null)

    suspend fun participants(conversationId: String): List<UserPublic> =
        call("GET", "conversations/$conversationId/participants", out = ListSerializer(UserPublic.serializer()))

    /// Creates a voice channel with only the creator as member; returns its id.
    suspend fun createVoiceChannel(title: String, secret: Boolean): String {
        // member_usernames is an empty array, so the channel starts with only its creator.
        val created = call(
            "POST", "voice-channels",
            body = buildJsonObject {
                put("title", title)
                put("member_usernames", JsonArray(emptyList()))
                put("is_secret", secret)
            }.toString(),
            out = JsonObject.serializer(),
        )
        // The cast throws if "id" is missing or is not a primitive. content gives a string id
        // without quotes, and a numeric id as its digits.
        return (created["id"] as JsonPrimitive).content
    }

    suspend fun messageReaders(conversationId: String, messageId: String): List<MessageReader> =
        call(
            "GET", "conversations/$conversationId/messages/$messageId/readers",
            out = ListSerializer(MessageReader.serializer()),
        )

    suspend fun addMember(conversationId: String, username: String) =
        call<Unit>(
            "POST", "conversations/$conversationId/members",
            body = buildJsonObject { put("username", username) }.toString(),
            out = null,
        )

    suspend fun deleteMessages(conversationId: String, ids: List<String>, scope: String) =
        call<Unit>(
            "POST", "conversations/$conversationId/messages/delete",
            body = buildJsonObject {
                // Ids are sent as a JSON array of strings, in list order.
                put("message_ids", JsonArray(ids.map { JsonPrimitive(it) }))
                put("scope", scope)
            }.toString(),
            out = null,
        )

    suspend fun search(q: String): List<SearchItem> = call(
        "GET", "search",
        query = mapOf("q" to q, "limit" to "30"),
        out = ListSerializer(SearchItem.serializer()),
    )

    /// Link preview card; null unless the server reports ok with a non-blank title.
    suspend fun linkPreview(url: String): LinkCard? {
        val obj = call(
            "POST", "link-preview",
            body = buildJsonObject { put("url", url) }.toString(),
            out = JsonObject.serializer(),
        )
        // Takes the text of a primitive, so JSON true becomes "true". A missing key, or an object
        // or array value, gives "".
        fun s(key: String): String = (obj[key] as? JsonPrimitive)?.content ?: ""
        // For example, {"ok":true,"title":"T"} yields LinkCard("T", "", "", "", false). A blank
        // title gives null even when ok is true.
        if (s("ok") == "true" && s("title").isNotBlank()) {
            return LinkCard(s("title"), s("description"), s("site"), s("image_url"), s("video") == "true")
        }
        return null
    }

    /// Stream URL for a link and whether it is HLS; 422 when it can't be streamed.
    @Throws(ApiException::class)
    suspend fun linkStream(url: String): Pair<String, Boolean> {
        val obj = call(
            "POST", "link-stream",
            body = buildJsonObject { put("url", url) }.toString(),
            out = JsonObject.serializer(),
        )
        fun s(key: String): String = (obj[key] as? JsonPrimitive)?.content ?: ""
        // A reply without ok "true", or with a blank stream_url, is turned into ApiException 422.
        // The message is the server's "error" text, or the built-in text when that is blank.
        if (s("ok") != "true" || s("stream_url").isBlank()) {
            throw ApiException(
                422,
                s("error").ifBlank {
                    "\u042d\u0442\u043e \u0432\u0438\u0434\u0435\u043e \u043d\u0435\u043b\u044c\u0437\u044f \u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u043f\u043e\u0442\u043e\u043a\u043e\u043c"
                },
            )
        }
        // hls counts as true only when its content is exactly "true".
        return s("stream_url") to (s("hls") == "true")
    }

    /// (captcha_id, prompt) for the password reset form.
    suspend fun passwordResetCaptcha(): Pair<String, String> {
        // Sent unauthenticated, so a 401 is thrown directly with no refresh.
        val obj = call(
            "GET", "auth/password-reset/captcha",
            out = JsonObject.serializer(),
            authenticated = false,
        )
        fun s(key: String): String = (obj[key] as? JsonPrimitive)?.content ?: ""
        return s("captcha_id") to s("prompt")
    }

    /// (message, debug_reset_url); only string values are taken.
    suspend fun requestPasswordReset(email: String, captchaId: String, answer: String): Pair<String, String?> {
        val obj = call(
            "POST", "auth/password-reset/request",
            body = buildJsonObject {
                put("email", email)
                put("captcha_id", captchaId)
                put("captcha_answer", answer)
            }.toString(),
            out = JsonObject.serializer(),
            authenticated = false,
        )
        // isString drops numbers, booleans and JSON null. For example, {"message":null} falls back
        // to the built-in text, and a missing debug_reset_url gives null.
        fun s(key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        return (s("message")
            ?: "\u041f\u0438\u0441\u044c\u043c\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e") to
            s("debug_reset_url")
    }

    suspend fun soundCatalog(conversationId: String): SoundCatalog =
        call("GET", "voice-channels/$conversationId/sound-alerts", out = SoundCatalog.serializer())

    /**
     * Same endpoint as playSound, but with the sound_key field instead of source_kind and
     * source_key.
     */
    suspend fun playPanelSound(conversationId: String, soundKey: String, volume: Double) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/sound-alerts",
            body = buildJsonObject {
                put("sound_key", soundKey)
                put("volume", volume)
            }.toString(),
            out = null,
        )
    }

    suspend fun stopPanelSound(conversationId: String, soundKey: String) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/sound-alerts/stop",
            body = buildJsonObject { put("sound_key", soundKey) }.toString(),
            out = null,
        )
    }

    suspend fun soundVolume(conversationId: String, volume: Double) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/sound-alerts/volume",
            body = buildJsonObject { put("volume", volume) }.toString(),
            out = null,
        )
    }

    /// null collectionId is sent as JSON null.
    suspend fun setLiveCollection(conversationId: String, collectionId: String?) {
        // put with a null String? writes "collection_id": null rather than leaving the key out.
        call<Unit>(
            "PUT", "voice-channels/$conversationId/sound-alerts/live-collection",
            body = buildJsonObject { put("collection_id", collectionId) }.toString(),
            out = null,
        )
    }

    /**
     * Sends operation "remove" with the keys as a JSON string array under sound_keys.
     */
    suspend fun removePanelSounds(conversationId: String, keys: List<String>) {
        call<Unit>(
            "PATCH", "voice-channels/$conversationId/sound-alerts/panel",
            body = buildJsonObject {
                put("operation", "remove")
                put("sound_keys", JsonArray(keys.map { JsonPrimitive(it) }))
            }.toString(),
            out = null,
        )
    }

    /**
     * Like removePanelSounds, but the keys go under library_keys and the path names the
     * collection.
     */
    suspend fun removeCollectionSounds(conversationId: String, collectionId: String, keys: List<String>) {
        call<Unit>(
            "PATCH", "voice-channels/$conversationId/sound-alerts/collections/$collectionId/members",
            body = buildJsonObject {
                put("operation", "remove")
                put("library_keys", JsonArray(keys.map { JsonPrimitive(it) }))
            }.toString(),
            out = null,
        )
    }

    /**
     * volume defaults to 1.0 and is sent as a JSON number.
     */
    suspend fun playSound(conversationId: String, sourceKind: String, sourceKey: String, volume: Double = 1.0) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/sound-alerts",
            body = buildJsonObject {
                put("source_kind", sourceKind)
                put("source_key", sourceKey)
                put("volume", volume)
            }.toString(),
            out = null,
        )
    }

    suspend fun stopSound(conversationId: String, sourceKind: String, sourceKey: String, playbackId: String) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/sound-alerts/stop",
            body = buildJsonObject {
                put("source_kind", sourceKind)
                put("source_key", sourceKey)
                put("playback_id", playbackId)
            }.toString(),
            out = null,
        )
    }

    suspend fun streamViewer(conversationId: String, action: String, publisherId: String, streamKey: String) {
        call<Unit>(
            "POST", "voice-channels/$conversationId/stream-viewers",
            body = buildJsonObject {
                put("action", action)
                put("publisher_id", publisherId)
                put("stream_key", streamKey)
            }.toString(),
            out = null,
        )
    }

    suspend fun voicePresence(conversationId: String): VoicePresence =
        call("GET", "voice-channels/$conversationId/presence", out = VoicePresence.serializer())

    suspend fun joinVoiceChannel(conversationId: String) {
        call<Unit>("POST", "voice-channels/$conversationId/join", body = "{}", out = null)
    }

    /**
     * JsonPrimitive(String).toString() gives a quoted, escaped JSON string, so the hand-built body
     * stays valid even when the values contain quotes.
     */
    suspend fun rtcSession(conversationId: String, mode: String): RtcSession = call(
        "POST", "rtc/session",
        body = """{"conversation_id":${JsonPrimitive(conversationId)},"mode":${JsonPrimitive(mode)}}""",
        out = RtcSession.serializer(),
    )

    /// Call signaling event; mode, sdp and reason are sent only when present.
    suspend fun callSignal(
        type: String, conversationId: String, target: String, callId: String, transport: String,
        mode: String?, sdp: JsonObject?, reason: String?,
    ) {
        call<Unit>(
            "POST", "realtime/call-signal",
            body = buildJsonObject {
                put("event_type", type)
                put("conversation_id", conversationId)
                put("target_user_id", target)
                put("call_id", callId)
                put("transport", transport)
                // mode, sdp and reason are left out entirely when null, rather than sent as JSON
                // null.
                if (mode != null) put("mode", mode)
                if (sdp != null) put("sdp", sdp)
                if (reason != null) put("reason", reason)
            }.toString(),
            out = null,
        )
    }

    suspend fun notificationSounds(): NotificationSounds =
        call("GET", "users/me/notification-sounds", out = NotificationSounds.serializer())

    suspend fun activateRingtone(presetId: String): NotificationSounds =
        call(
            "POST", "users/me/notification-sounds/ringtone/presets/$presetId/activate",
            body = "{}", out = NotificationSounds.serializer(),
        )

    suspend fun deleteRingtone(presetId: String) =
        call<Unit>("DELETE", "users/me/notification-sounds/ringtone/presets/$presetId", out = null)

    /// POST /users/me/notification-sounds/ringtone/presets (multipart
    /// {name, file}) через uploadClient с его длинными тайм-аутами.
    /// 401 → рефреш и повтор.
    suspend fun createRingtone(name: String, file: File, mime: String) {
        // The reply body is read and dropped; only failure matters here. A second 401 is thrown
        // without signedOut.
        withContext(Dispatchers.IO) {
            // The multipart body is rebuilt on each attempt, so the retry reads the file again.
            fun once(): Response {
                val body = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("name", name)
                    .addFormDataPart("file", file.name, file.asRequestBody(mime.toMediaType()))
                    .build()
                val url = base.newBuilder()
                    .addPathSegments("users/me/notification-sounds/ringtone/presets").build()
                return uploadClient.newCall(
                    Request.Builder().url(url).post(body).apply {
                        tokens.current()?.let { header("Authorization", "Bearer $it") }
                    }.build()
                ).execute()
            }
            var resp = once()
            if (resp.code == 401 && refresh()) { resp.close(); resp = once() }
            resp.use {
                val text = it.body?.string().orEmpty()
                if (!it.isSuccessful)
                    throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            }
        }
    }

    /// Authorized GET of a server path (an "/api/" prefix is stripped) → bytes.
    suspend fun authedBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        val url = base.resolve("./" + path.removePrefix("/api/")) ?: error("bad path")
        val resp = http.newCall(
            Request.Builder().url(url).apply {
                tokens.current()?.let { header("Authorization", "Bearer $it") }
            }.build()
        ).execute()
        resp.use {
            // Only the status code is reported. The error body is not read for a detail.
            if (!it.isSuccessful) throw ApiException(it.code, "HTTP ${it.code}")
            it.body!!.bytes()
        }
    }

    // ── Invitations ──

    suspend fun inviteCandidates(conversationId: String): List<InviteCandidate> =
        call(
            "GET", "voice-channels/$conversationId/invite-candidates",
            out = ListSerializer(InviteCandidate.serializer()),
        )

    suspend fun inviteToVoice(
        conversationId: String, mode: String, userIds: List<String>, text: String?,
    ): InviteSent = call(
        "POST", "voice-channels/$conversationId/invites/$mode",
        body = buildJsonObject {
            put("target_user_ids", JsonArray(userIds.map { JsonPrimitive(it) }))
            // text is sent only when mode is "text", with null turned into "". Every other mode
            // sends just the target ids.
            if (mode == "text") put("text", text ?: "")
        }.toString(),
        out = InviteSent.serializer(),
    )

    /// Stream request to target_user_id in the voice channel.
    suspend fun streamRequest(conversationId: String, userId: String) =
        call<Unit>(
            "POST", "voice-channels/$conversationId/stream-requests",
            body = buildJsonObject { put("target_user_id", userId) }.toString(),
            out = null,
        )

    /// POST /device-tokens — push token of this device (app_version capped at 64 chars).
    suspend fun registerDeviceToken(token: String, deviceId: String, appVersion: String) =
        call<Unit>(
            "POST", "device-tokens",
            body = buildJsonObject {
                put("token", token)
                put("platform", "android")
                put("device_id", deviceId)
                // platform is fixed to "android". app_version is cut to its first 64 characters
                // before sending.
                put("app_version", appVersion.take(64))
            }.toString(),
            out = null,
        )

    // ── Stickers ──

    suspend fun stickerSets(): List<StickerSetOut> =
        call("GET", "stickers/sets", out = ListSerializer(StickerSetOut.serializer()))

    suspend fun removeStickerSet(setId: String) =
        call<Unit>("DELETE", "stickers/sets/$setId", out = null)

    /// Set that contains the given sticker.
    suspend fun stickerSetOf(stickerId: String): StickerSetOut =
        call("GET", "stickers/of/$stickerId", out = StickerSetOut.serializer())

    suspend fun addStickerSet(setId: String): StickerSetOut =
        call("POST", "stickers/sets/$setId/add", body = "{}", out = StickerSetOut.serializer())

    suspend fun createStickerSet(body: CreateStickerSetIn): StickerSetOut =
        call("POST", "stickers/sets", body = appJson.encodeToString(body), out = StickerSetOut.serializer())

    suspend fun importStickerSet(link: String): StickerSetOut =
        call(
            "POST", "stickers/sets/import",
            body = buildJsonObject { put("link", link) }.toString(),
            out = StickerSetOut.serializer(),
        )

    /// Stickers are cached on disk by the last path segment:
    /// fast path = file from stickerDir; miss = GET + file persisted.
    /// Cache errors are non-fatal — bytes are always returned.
    suspend fun stickerBytes(path: String): ByteArray = withContext(Dispatchers.IO) {
        // stickerDir is read once into a local, so one call uses the same directory even if the
        // field is changed on another thread meanwhile.
        val dir = stickerDir
        // The cache file name is the last path segment, with every character outside letters,
        // digits, ".", "_" and "-" replaced by "_". For example, "/api/stickers/ab c.webp" becomes
        // "ab_c.webp". Paths that end in the same segment share one file.
        val cached = dir?.let { d ->
            val name = path.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
            File(d, name)
        }
        // length() is 0 both for a missing file and for an empty one, so either goes to the
        // network. A failed read falls through to the network too, because runCatching swallows
        // the error.
        cached?.takeIf { it.length() > 0 }?.let { f ->
            runCatching { return@withContext f.readBytes() }
        }
        val url = base.resolve("./" + path.removePrefix("/api/")) ?: error("bad sticker path")
        // Sent with no Authorization header, through http.
        val resp = http.newCall(Request.Builder().url(url).build()).execute()
        val bytes = resp.use {
            if (!it.isSuccessful) throw ApiException(it.code, "HTTP ${it.code}")
            it.body!!.bytes()
        }
        if (cached != null) {
            // Any failure while writing the cache is swallowed, so the downloaded bytes are still
            // returned.
            runCatching {
                cached.parentFile?.mkdirs()
                // Atomic via temp — a half-file would poison the cache.
                val tmp = File(cached.parentFile, "${cached.name}.part")
                tmp.writeBytes(bytes)
                tmp.renameTo(cached)
            }
        }
        bytes
    }

    /**
     * Only the events list of the reply is returned.
     */
    suspend fun pendingEvents(): List<EventEnvelope> =
        call("GET", "realtime/pending-events", out = PendingEvents.serializer()).events

    suspend fun openDirect(username: String): Conversation =
        call(
            "POST", "conversations/direct",
            body = """{"peer_username":${JsonPrimitive(username)}}""",
            out = Conversation.serializer(),
        )

    suspend fun editMessage(
        conversationId: String, messageId: String,
        ciphertext: String?, nonce: String?, meta: JsonObject?,
    ): Message = call(
        "PATCH", "conversations/$conversationId/messages/$messageId",
        body = buildJsonObject {
            // ciphertext and nonce are always present in the body, as JSON null when absent. meta
            // is left out when null.
            put("ciphertext", ciphertext?.let { JsonPrimitive(it) } ?: JsonNull)
            put("nonce", nonce?.let { JsonPrimitive(it) } ?: JsonNull)
            if (meta != null) put("meta", meta)
        }.toString(),
        out = Message.serializer(),
    )

    /**
     * ReadRequest is encoded by appJson, so how a null messageId is written depends on that Json's
     * settings.
     */
    suspend fun markRead(conversationId: String, messageId: String?) =
        call<Unit>(
            "POST", "conversations/$conversationId/read",
            body = appJson.encodeToString(ReadRequest(messageId)),
            out = null,
        )

    /// JSON request; out == null yields Unit. A 401 on an authenticated call
    /// is retried once after a token refresh, a second 401 signs out.
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> call(
        method: String, path: String,
        query: Map<String, String> = emptyMap(), body: String? = null,
        out: KSerializer<T>?, authenticated: Boolean = true,
    ): T = withContext(Dispatchers.IO) {
        // First attempt. Every path through this function ends in either a decoded value or an
        // ApiException.
        var resp = execute(method, path, query, body, authenticated)
        // The retry happens only for authenticated calls. Unauthenticated ones, such as login and
        // password reset, never refresh on a 401.
        if (resp.code == 401 && authenticated && refresh()) {
            resp.close()
            resp = execute(method, path, query, body, authenticated)
        }
        // use closes the response on both the success path and the throwing path.
        resp.use {
            val text = it.body?.string().orEmpty()
            if (!it.isSuccessful) {
                // Reached when refresh() returned false or the retried request got 401 again. The
                // token holder is told to sign out before the exception is thrown.
                if (it.code == 401 && authenticated) tokens.signedOut()
                throw ApiException(it.code, detail(text) ?: "HTTP ${it.code}")
            }
            // out == null is meant for T = Unit. For any other T the unchecked cast goes unnoticed
            // here and fails only where the caller uses the value.
            if (out == null) Unit as T else appJson.decodeFromString(out, text)
        }
    }

    /**
     * Nothing here serializes refreshes, so calls that get 401 at the same time each run their own
     * refresh.
     */
    internal suspend fun refresh(): Boolean = try {
        // The current bearer is attached as for any authenticated request. A refusal, a throwing
        // replace() or a body that can't be parsed yields false, so the caller goes on with the
        // original 401. A network error or a cancellation comes through to the caller instead.
        execute("POST", "auth/refresh", emptyMap(), "{}", true).use {
            if (!it.isSuccessful) false else {
                // The new tokens are stored before true is returned, so call() sends its retry
                // with the replaced bearer.
                tokens.replace(appJson.decodeFromString<TokenResponse>(it.body!!.string()))
                true
            }
        }
    } catch (e: CancellationException) { throw e } catch (e: IOException) { throw e } catch (_: Throwable) { false }

    private suspend fun execute(
        method: String, path: String,
        query: Map<String, String>, body: String?, authenticated: Boolean,
    ): Response {
        // Path segments go under /api/. addQueryParameter percent-encodes values; for example, "a
        // b" is sent as a%20b.
        val url = base.newBuilder().apply {
            addPathSegments(path)
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val request = Request.Builder().url(url).apply {
            if (authenticated) tokens.current()?.let { header("Authorization", "Bearer $it") }
            // A null body is needed for GET and DELETE. OkHttp's Request.Builder.method rejects a
            // null body for POST, PUT and PATCH, which is why callers with no payload send "{}".
            this.method(method, body?.toRequestBody(JSON))
        }.build()
        // The suspending await() is used here; the returned Response must be closed by the caller.
        return http.newCall(request).await()
    }

    /**
     * Returns the "detail" field of a JSON object reply. A string detail loses its outer quotes,
     * so {"detail":"Not found"} gives Not found, while an array or object detail comes back as its
     * JSON text. A body that is not a JSON object gives null, and callers then use "HTTP <code>".
     */
    private fun detail(text: String): String? = try {
        (appJson.parseToJsonElement(text) as JsonObject)["detail"]?.toString()?.trim('"')
    } catch (_: Throwable) { null }

    /**
     * room_name may be missing from the reply, in which case roomName defaults to "".
     */
    @Serializable
    data class RtcSession(
        val url: String,
        val token: String,
        @SerialName("room_name") val roomName: String = "",
    )

    /**
     * Fields map snake_case JSON names to Kotlin names. Every optional field defaults to null when
     * the server leaves it out.
     */
    @Serializable
    data class SearchItem(
        @SerialName("item_type") val itemType: String,
        val id: String,
        val title: String,
        val subtitle: String? = null,
        @SerialName("conversation_id") val conversationId: String? = null,
        val username: String? = null,
        @SerialName("avatar_url") val avatarUrl: String? = null,
        val online: Boolean? = null,
    )

    companion object {
        /**
         * Media type for every call() request body, including the "{}" bodies.
         */
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
