/*
 * Keeps the conversation list, the feeds of open chats and the outbox of unsent messages in memory
 * under one lock, and writes every change to DiskCache and then republishes it through StateFlows.
 * Sending runs seal, then enqueue (the outbox row is saved and shown as pending), then deliver in
 * scope (upload attachments, send, drop the row), and finally received merges the server copy.
 * Socket and pending events enter through handle, which routes them to received, updated, removed,
 * read, typing or presence. resync rebuilds everything from the server and then replays events,
 * refreshes open feeds and resends queued messages. A feed exists only between open and close.
 */
package ru.garveto.next.chat

import android.util.Log
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import ru.garveto.next.crypto.E2ECrypto
import ru.garveto.next.crypto.MessageText
import ru.garveto.next.data.Api
import ru.garveto.next.data.Conversation
import ru.garveto.next.data.DiskCache
import ru.garveto.next.data.EventEnvelope
import ru.garveto.next.data.Message
import ru.garveto.next.data.MessageCreate
import ru.garveto.next.data.OutboxAttachment
import ru.garveto.next.data.OutboxItem
import ru.garveto.next.data.Session
import ru.garveto.next.data.appJson
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore
import ru.garveto.next.media.Outgoing
import ru.garveto.next.media.OutgoingFile
import ru.garveto.next.media.StickerMeta

/**
 * Size of one history page. Any page shorter than this means the server has nothing older, so the
 * feed's more flag turns false.
 */
private const val HISTORY_PAGE = 100

/**
 * Беседы и сообщения: строки списка бесед, ленты открытых чатов, отправка через outbox
 * (переживает перезапуск), правка/удаление/пересылка и realtime-события сокета.
 * Всё изменяемое состояние — под [lock]; сеть — в [scope] или в suspend-вызовах.
 */
class ChatRepository(
    private val api: Api,
    private val session: Session,
    private val cache: DiskCache,
    private val crypto: E2ECrypto,
    private val scope: CoroutineScope,
    private val media: MediaStore,
    private val outgoingDir: File,
) {
    /**
     * Queued means only that the message is in the saved outbox and delivery has started, not that
     * the server accepted it. Refused carries a user-facing reason, which is empty for blank text
     * or an empty file list.
     */
    sealed interface SendResult {
        object Queued : SendResult
        data class Refused(val reason: String) : SendResult
    }

    /** Шлёт «печатает» в сокет (AppGraph подставляет RealtimeSocket.sendTyping). */
    var sendTyping: (String) -> Unit = {}
    /**
     * Receive events whose type starts with "call_" or "voice_". The default no-op drops such
     * events until a handler is assigned.
     */
    var onCallEvent: (EventEnvelope) -> Unit = {}
    var onVoiceEvent: (EventEnvelope) -> Unit = {}

    /** Приложение на экране: только тогда открытый чат читается сам. */
    @Volatile var foreground: Boolean = false

    /**
     * Called after markRead succeeds and when a read event for this user arrives. It is volatile
     * so it can be set from any thread.
     */
    @Volatile private var onRead: (String) -> Unit = {}
    fun setOnRead(cb: (String) -> Unit) { onRead = cb }

    /**
     * Turns a message's ciphertext, nonce and meta into display text and attachment keys for the
     * current user.
     */
    private val messageText = MessageText(crypto)
    /**
     * Guards every collection below and the fields of each Feed. Cache writes happen inside it
     * too, so memory and disk change together.
     */
    private val lock = Any()
    /**
     * Conversations by id. The insertion order does not matter because publishRows sorts the rows.
     */
    private val conversations = LinkedHashMap<String, Conversation>()
    /**
     * The newest known message per conversation, used for the row preview and as a fallback for
     * markRead.
     */
    private val previews = HashMap<String, Message>()
    /**
     * Deadline in epoch milliseconds until which a conversation shows as typing.
     */
    private val typingUntil = HashMap<String, Long>()
    /**
     * Unsent messages in the order they were created. The list is saved to the cache on every
     * change so it survives a restart.
     */
    private val outbox = ArrayList<OutboxItem>()
    /**
     * Client message ids that have a running deliver coroutine. This stops the same message from
     * being sent twice at once.
     */
    private val sending = HashSet<String>()
    /**
     * Feeds exist only for chats opened and not yet closed. Events for other chats update only the
     * list and previews.
     */
    private val feeds = HashMap<String, Feed>()
    /**
     * The chat now on screen. It counts as read automatically only while foreground is true.
     */
    @Volatile private var openId: String? = null

    /** One chat's messages from the server, oldest first, and what is published from them. */
    private class Feed {
        /**
         * Kept sorted by MessageTimeComparator and unique by id through mergeInto.
         */
        var messages: List<Message> = emptyList()
        /**
         * Starts true and turns false once a page shorter than HISTORY_PAGE arrives.
         */
        var more = true
        /**
         * What the UI observes. It is rebuilt only by publishFeed.
         */
        val items = MutableStateFlow<List<ChatItem>>(emptyList())
    }

    private val _rows = MutableStateFlow<List<ConversationRow>>(emptyList())
    val rows: StateFlow<List<ConversationRow>> = _rows.asStateFlow()

    /**
     * tryEmit never suspends. With no collector the name is simply not kept, and if the 16-slot
     * buffer is full the alert is dropped.
     */
    private val _presenceAlerts = MutableSharedFlow<String>(extraBufferCapacity = 16)
    /** Имена собеседников, которые только что появились в сети. */
    val presenceAlerts: SharedFlow<String> = _presenceAlerts.asSharedFlow()

    /**
     * Read on every use, so it follows the signed-in user as the session changes.
     */
    private val myId: String get() = session.user.value?.id ?: ""

    /**
     * Loads the cached list, previews and outbox so the UI has data before any network call.
     * Queued messages are not sent here; delivery resumes in resync.
     */
    init {
        cache.conversations().forEach { conversations[it.id] = it }
        previews.putAll(cache.previews())
        outbox.addAll(cache.outbox())
        publishRows()
    }

    /**
     * Returns a snapshot under the lock. Conversation values are replaced with copies, never
     * changed in place.
     */
    fun conversation(id: String): Conversation? = synchronized(lock) { conversations[id] }

    // --- list ---

    private fun publishRows() {
        // Rebuilds every row under the lock, so a row never mixes old and new state of the maps.
        synchronized(lock) {
            val me = myId
            // One timestamp for all rows. A row shows typing while its deadline is still later
            // than this moment.
            val now = System.currentTimeMillis()
            _rows.value = conversations.values.map { c ->
                val last = previews[c.id]
                val peer = c.peer(me)
                // sortAt takes the preview's time, then lastMessageAt, then createdAt. A missing
                // or unreadable value falls back to EPOCH, which puts the row at the oldest
                // position.
                ConversationRow(
                    conversation = c,
                    title = c.displayTitle(me),
                    avatarUrl = peer?.avatarUrl ?: c.avatarUrl,
                    preview = last?.let { previewText(c, it) } ?: "",
                    previewMine = last != null && last.sender?.id == me,
                    sortAt = (last?.createdAt ?: c.lastMessageAt ?: c.createdAt)?.let(::parseTime) ?: Instant.EPOCH,
                    online = peer?.online == true,
                    typing = (typingUntil[c.id] ?: 0L) > now,
                )
            }.sortedWith(
                ThenRowIdComparator(ThenNewestRowComparator(SavedRowsFirstComparator())),
            )
        }
    }

    /**
     * Picks the first thing that gives text: the decrypted text, then the sticker's emoji (or
     * "Стикер"), then a label for the first attachment's kind, where a file shows its own name.
     * For example, a photo sent without a caption previews as "Фото".
     */
    private fun previewText(c: Conversation, m: Message): String {
        val text = messageText.resolve(input(c, m), session.secretKey).text
        if (text.isNotEmpty()) return text
        StickerMeta.from(m.meta)?.let { return it.emoji.ifEmpty { "Стикер" } }
        val a = Attachment.listFrom(m.meta).firstOrNull() ?: return ""
        return when (a.kind) {
            Attachment.Kind.PHOTO -> "Фото"
            Attachment.Kind.VIDEO -> "Видео"
            Attachment.Kind.VOICE -> "Голосовое сообщение"
            Attachment.Kind.VIDEO_NOTE -> "Видеосообщение"
            Attachment.Kind.FILE -> a.name.ifEmpty { "Файл" }
        }
    }

    // --- one chat ---

    /** Лента чата, от старых к новым; наполняется [open] и [loadOlder]. */
    fun feed(conversationId: String): StateFlow<List<ChatItem>> = feedOf(conversationId).items

    /** Чат на экране: кэш, затем свежая страница с сервера и отметка о прочтении. */
    suspend fun open(conversationId: String) {
        // Set before any suspension, so messages that arrive while the page loads already count as
        // seen when the app is in the foreground.
        openId = conversationId
        val f = feedOf(conversationId)
        synchronized(lock) {
            // Reads the cache only when the feed is empty, so reopening a chat whose feed is still
            // in memory keeps its loaded history.
            if (f.messages.isEmpty()) f.messages = cache.messages(conversationId).sortedWith(MessageTimeComparator())
        }
        publishFeed(conversationId)
        // Only IOException is caught here. Any other failure from refresh or markRead reaches the
        // caller.
        try {
            refresh(conversationId)
            markRead(conversationId)
        } catch (e: IOException) {
            Log.w(TAG, "open: ${e.message}")
        }
    }

    /**
     * Clears openId only when it still points at this chat, so closing an older screen after a new
     * one opened leaves the new one current. Dropping the feed means later events for this chat
     * update only its row.
     */
    fun close(conversationId: String) {
        synchronized(lock) {
            if (openId == conversationId) openId = null
            feeds.remove(conversationId)
        }
    }

    /**
     * A chat with no feed reports true.
     */
    fun canLoadOlder(conversationId: String): Boolean = synchronized(lock) { feeds[conversationId]?.more ?: true }

    /**
     * Pages backwards from the oldest loaded id, and does nothing if the chat is not open. The
     * network call runs outside the lock. Older pages stay in memory and are not written to the
     * cache here.
     */
    suspend fun loadOlder(conversationId: String) {
        val f = synchronized(lock) { feeds[conversationId] } ?: return
        val oldest = synchronized(lock) { f.messages.firstOrNull()?.id }
        val page = try {
            api.messages(conversationId, oldest, HISTORY_PAGE)
        } catch (e: IOException) {
            Log.w(TAG, "loadOlder: ${e.message}"); return
        }
        synchronized(lock) {
            if (page.size < HISTORY_PAGE) f.more = false
            f.messages = mergeInto(f.messages, page)
        }
        publishFeed(conversationId)
    }

    /**
     * Marks read up to the newest message in the feed, or the preview when there is no feed; the
     * id is null if neither exists. A failed server call throws before unreadCount is reset.
     */
    suspend fun markRead(conversationId: String) {
        val last = synchronized(lock) { feeds[conversationId]?.messages?.lastOrNull() ?: previews[conversationId] }
        api.markRead(conversationId, last?.id)
        synchronized(lock) {
            conversations[conversationId]?.let { conversations[conversationId] = it.copy(unreadCount = 0) }
            cache.saveConversations(conversations.values.toList())
        }
        publishRows()
        onRead(conversationId)
    }

    /** The newest page, merged into the feed. */
    private suspend fun refresh(conversationId: String) {
        // Fetches the newest page with no cursor. It may overlap with messages already loaded, and
        // mergeInto removes the duplicates.
        val page = api.messages(conversationId, limit = HISTORY_PAGE)
        synchronized(lock) {
            // If the chat was closed while the request ran, the page is dropped.
            val f = feeds[conversationId] ?: return
            // A short newest page means the whole history is already here, so loadOlder has
            // nothing left to fetch.
            if (page.size < HISTORY_PAGE) f.more = false
            f.messages = mergeInto(f.messages, page)
            cache.saveMessages(conversationId, f.messages)
        }
        publishFeed(conversationId)
    }

    private fun feedOf(id: String): Feed = synchronized(lock) { feeds.getOrPut(id) { Feed() } }

    /**
     * For each id the copy from new wins, and the result is sorted again. For example, old [a, b]
     * and new [b', c] give a, b', c in time order.
     */
    private fun mergeInto(old: List<Message>, new: List<Message>): List<Message> {
        val byId = LinkedHashMap<String, Message>()
        old.forEach { byId[it.id] = it }
        new.forEach { byId[it.id] = it }
        return byId.values.sortedWith(MessageTimeComparator())
    }

    /**
     * Shows server messages that meta does not flag as deleted, plus outbox rows whose client id
     * no server message echoes yet. A message is never shown twice while its send and its echo
     * cross.
     */
    private fun publishFeed(conversationId: String) {
        synchronized(lock) {
            val f = feeds[conversationId] ?: return
            val c = conversations[conversationId]
            val fromServer = f.messages.filter { !bool(it.meta, "deleted") }.map { toItem(c, it) }
            val echoed = fromServer.mapNotNull { it.clientMessageId }.toSet()
            val pending = outbox.filter { it.conversationId == conversationId && it.clientMessageId !in echoed }
                .map { pendingItem(it) }
            val all = fromServer + pending
            // A reply shows the text of the message it answers, as this side reads it.
            val byId = fromServer.associateBy { it.serverId }
            // A quoted message missing from the loaded feed keeps the text from replyOf, which is
            // empty.
            f.items.value = all.map { i -> i.reply?.let { r -> i.copy(reply = r.copy(text = byId[r.messageId]?.text ?: r.text)) } ?: i }
                .sortedWith(ChatItemTimeComparator())
        }
    }

    /**
     * When the conversation is unknown, its kind is empty and there is no peer key.
     */
    private fun input(c: Conversation?, m: Message) = MessageText.Input(
        conversationKind = c?.kind ?: "",
        messageType = m.messageType,
        ciphertext = m.ciphertext,
        nonce = m.nonce,
        meta = m.meta,
        senderId = m.sender?.id,
        myId = myId,
        peerPublicKey = c?.peer(myId)?.e2ePublicKey,
    )

    /**
     * The key is the client id when meta has one, the same key pendingItem uses, so a row keeps
     * its identity from sending to sent. Only the user's own messages get a status: READ when the
     * peer read at or after creation, for example read at 12:05 for a message from 12:00, and
     * otherwise SENT.
     */
    private fun toItem(c: Conversation?, m: Message): ChatItem {
        val input = input(c, m)
        val secret = session.secretKey
        val r = messageText.resolve(input, secret)
        val mine = m.sender?.id == myId
        val created = parseTime(m.createdAt) ?: Instant.EPOCH
        val peerRead = c?.peerLastReadAt?.let(::parseTime)
        val clientId = str(m.meta, "client_message_id")
        return ChatItem(
            key = clientId ?: m.id,
            serverId = m.id,
            clientMessageId = clientId,
            senderId = m.sender?.id,
            senderName = m.sender?.title ?: "",
            text = r.text,
            unavailable = r is MessageText.Result.Unavailable,
            createdAt = created,
            mine = mine,
            status = if (!mine) null else if (peerRead != null && peerRead >= created) SendStatus.READ else SendStatus.SENT,
            media = Attachment.listFrom(m.meta).map { ref(input, it, m.conversationId, secret) },
            reply = replyOf(m.meta),
            edited = m.meta.containsKey("edited_at"),
            forwardedFrom = str(m.meta, "forwarded_from"),
            sticker = StickerMeta.from(m.meta),
        )
    }

    /**
     * Resolves the file keys from the message's envelope. A poster gets its own ref from the same
     * input.
     */
    private fun ref(input: MessageText.Input, a: Attachment, conversationId: String, secret: ByteArray?): MediaRef {
        val keys = messageText.attachmentKeys(input, a.raw, secret)
        return MediaRef(a, keys, keys, a.poster?.let { ref(input, it, conversationId, secret) }, conversationId)
    }

    /**
     * The status comes from the outbox flag: FAILED after a failed attempt, SENDING otherwise.
     */
    private fun pendingItem(o: OutboxItem) = ChatItem(
        key = o.clientMessageId,
        serverId = null,
        clientMessageId = o.clientMessageId,
        senderId = myId,
        senderName = session.user.value?.title ?: "",
        text = o.plainText,
        unavailable = false,
        createdAt = parseTime(o.createdAt) ?: Instant.EPOCH,
        mine = true,
        status = if (o.failed) SendStatus.FAILED else SendStatus.SENDING,
        error = o.error,
        media = o.attachments.map(::localRef),
        reply = replyOf(o.body.meta),
        forwardedFrom = str(o.body.meta, "forwarded_from"),
        sticker = StickerMeta.from(o.body.meta),
    )

    /** An attachment still on its way, shown from the plain file seeded under its local id. */
    private fun localRef(a: OutboxAttachment): MediaRef {
        // "pending" fills media_id so the template parses, then it is replaced by the local id.
        // The attachment is marked unencrypted because the seeded file is the plain original.
        val att = Attachment.from(JsonObject(a.template + ("media_id" to JsonPrimitive("pending"))))!!
            .copy(mediaId = a.localId, nonce = null, unencrypted = true, preview = null, poster = null)
        return MediaRef(att, emptyList(), emptyList(), a.poster?.let(::localRef))
    }

    /**
     * Text is left empty here and filled from the feed in publishFeed.
     */
    private fun replyOf(meta: JsonObject): ReplyPreview? {
        val o = meta["reply_to"] as? JsonObject ?: return null
        return ReplyPreview(str(o, "message_id"), str(o, "sender") ?: "", str(o, "sender_id"), "", str(o, "attachment_kind"))
    }

    /** Only the reference travels in meta; the quoted text is read from the feed on each side. */
    private fun replyMeta(r: ChatItem?): Map<String, JsonElement> {
        // Only a message with a server id can be quoted. A still-pending item yields no reply
        // meta.
        val id = r?.serverId ?: return emptyMap()
        return mapOf("reply_to" to buildJsonObject {
            put("message_id", id)
            put("sender_id", r.senderId)
            put("sender", r.senderName)
            // The first attachment's kind, or "sticker" for a sticker, or null for plain text.
            put("attachment_kind", r.media.firstOrNull()?.attachment?.kind?.cacheKey ?: r.sticker?.let { "sticker" })
        })
    }

    // --- sending ---

    fun sendText(conversationId: String, text: String, replyTo: ChatItem? = null): SendResult {
        // Blank text is refused with an empty reason.
        if (text.isBlank()) return SendResult.Refused("")
        val c = conversation(conversationId) ?: return SendResult.Refused(NO_CHAT)
        // A conversation with no usable key refuses the message instead of sending it unsealed.
        val s = seal(c, text) ?: return SendResult.Refused(NO_KEY)
        val id = UUID.randomUUID().toString()
        return enqueue(id, c.id, MessageCreate(s.ciphertext, s.nonce, meta = JsonObject(s.meta + replyMeta(replyTo))), text)
    }

    fun sendSticker(conversationId: String, sticker: StickerMeta): SendResult {
        val c = conversation(conversationId) ?: return SendResult.Refused(NO_CHAT)
        val id = UUID.randomUUID().toString()
        // Stickers carry no ciphertext. Their meta goes as is, whatever the conversation kind.
        return enqueue(id, c.id, MessageCreate(null, null, meta = JsonObject(mapOf("sticker" to sticker.toJson()))), "")
    }

    /** Files are sealed with the message key now; upload and send go on in [scope]. */
    fun sendMedia(conversationId: String, files: List<OutgoingFile>, caption: String): SendResult {
        if (files.isEmpty()) return SendResult.Refused("")
        val c = conversation(conversationId) ?: return SendResult.Refused(NO_CHAT)
        // Size is checked before any sealing or copying takes place.
        files.firstOrNull { it.file.length() > Outgoing.MAX_BYTES }
            ?.let { return SendResult.Refused("«${it.name}» больше 200 МБ — пока не отправить") }
        // The caption's message key also seals every file, so one envelope in meta opens both.
        val s = seal(c, caption) ?: return SendResult.Refused(NO_KEY)
        val attachments = try {
            // One unreadable file refuses the whole message.
            files.map { prepare(it, s.key) }
        } catch (e: IOException) {
            return SendResult.Refused("Файл не открылся")
        }
        // Templates still hold local ids here. deliver swaps in the server media ids before the
        // send.
        val meta = s.meta + ("attachments" to JsonArray(attachments.map { it.template }))
        return enqueue(UUID.randomUUID().toString(), c.id, MessageCreate(s.ciphertext, s.nonce, meta = JsonObject(meta)), caption, attachments)
    }

    /**
     * Without a key the original file is uploaded. With a key a sealed copy named after the local
     * id goes into outgoingDir. An inline preview is sealed separately with the same key and a
     * fresh 24-byte nonce. Seeding the plain file under the local id lets the pending row show it
     * before upload, and a poster is prepared the same way.
     */
    private fun prepare(f: OutgoingFile, key: ByteArray?): OutboxAttachment {
        val localId = "local-" + UUID.randomUUID()
        val upload = if (key == null) f.file else File(outgoingDir, "$localId.sealed")
        val nonce = key?.let { crypto.sealFile(f.file, upload, it) }
        val template = buildJsonObject {
            put("media_id", localId)
            put("mime_type", f.mime)
            put("original_name", f.name)
            put("size", f.file.length())
            put("kind", f.kind.cacheKey)
            if (f.width > 0 && f.height > 0) { put("width", f.width); put("height", f.height) }
            if (f.durationSec > 0) put("duration_sec", f.durationSec)
            if (nonce == null) put("unencrypted", true) else put("nonce", nonce)
            f.inlinePreview?.let { p ->
                put("preview", buildJsonObject {
                    if (key == null) { put("data", E2ECrypto.b64(p)); put("unencrypted", true) }
                    else {
                        val n = crypto.randomBytes(24)
                        put("data", E2ECrypto.b64(crypto.secretbox(p, n, key))); put("nonce", E2ECrypto.b64(n))
                    }
                })
            }
        }
        media.seed(localId, f.file)
        return OutboxAttachment(localId, upload.path, f.file.path, f.name, template, poster = f.poster?.let { prepare(it, key) })
    }

    private fun enqueue(
        clientMessageId: String, conversationId: String, body: MessageCreate, plain: String,
        attachments: List<OutboxAttachment> = emptyList(),
    ): SendResult {
        // The server echoes meta, so the sent message keeps the key of its outbox row.
        val meta = JsonObject(body.meta + ("client_message_id" to JsonPrimitive(clientMessageId)))
        // The creation time is stored as an ISO string, which parseTime reads back to order
        // pending rows.
        val item = OutboxItem(clientMessageId, conversationId, Instant.now().toString(), body.copy(meta = meta), plain,
            attachments = attachments)
        // Saved before the row is shown and before delivery, so a crash after this point keeps the
        // message.
        synchronized(lock) { outbox += item; cache.saveOutbox(outbox) }
        publishFeed(conversationId)
        deliver(clientMessageId)
        return SendResult.Queued
    }

    /**
     * Returns at once if a delivery of this message is already running.
     */
    private fun deliver(clientMessageId: String) {
        synchronized(lock) { if (!sending.add(clientMessageId)) return }
        scope.launch {
            try {
                // Read again from the outbox, since the message may have been discarded or echoed
                // before the coroutine ran.
                var item = synchronized(lock) { outbox.firstOrNull { it.clientMessageId == clientMessageId } } ?: return@launch
                if (item.attachments.isNotEmpty()) {
                    // Uploads run one after another. The server ids are saved only once every
                    // attachment has succeeded, and a later attempt then skips uploads whose
                    // mediaId is already set.
                    val uploaded = item.attachments.map { upload(item.conversationId, it) }
                    item = item.copy(attachments = uploaded)
                    replaceOutbox(item)
                }
                val body = if (item.attachments.isEmpty()) item.body else item.body.copy(
                    meta = JsonObject(item.body.meta + ("attachments" to JsonArray(item.attachments.map(::attachmentJson)))),
                )
                val sent = api.send(item.conversationId, body)
                synchronized(lock) {
                    // Dropping the row here and in received makes the order of send response and
                    // socket echo irrelevant.
                    outbox.removeAll { it.clientMessageId == clientMessageId }
                    cache.saveOutbox(outbox)
                }
                // Temporary files go only after the server accepted the message, so a failed send
                // can retry from them.
                item.attachments.forEach(::deleteFiles)
                received(sent)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "send failed: ${e.message}")
                // Marked failed only if the row still exists. A discarded or already echoed
                // message stays gone.
                val failed = synchronized(lock) { outbox.firstOrNull { it.clientMessageId == clientMessageId } }
                    ?.copy(failed = true, error = e.message ?: "Не отправлено")
                failed?.let { replaceOutbox(it); publishFeed(it.conversationId) }
            } finally {
                // Frees the id so retry or resync can start a new attempt.
                synchronized(lock) { sending.remove(clientMessageId) }
            }
        }
    }

    /**
     * The poster uploads first. An attachment that already has a mediaId is not sent again. After
     * upload, the plain file is seeded under the server id and aliased to the local id, so the
     * media store finds it under either.
     */
    private suspend fun upload(conversationId: String, a: OutboxAttachment): OutboxAttachment {
        val poster = a.poster?.let { upload(conversationId, it) }
        val mediaId = a.mediaId ?: api.upload(conversationId, File(a.sealedPath), a.uploadName) {
            media.reportProgress(a.localId, it)
        }.id.also {
            media.seed(it, File(a.plainPath), str(a.template, "kind"), conversationId)
            media.alias(it, a.localId)
        }
        return a.copy(mediaId = mediaId, poster = poster)
    }

    /**
     * The template with the server media_id. A poster nests as poster_attachment.
     */
    private fun attachmentJson(a: OutboxAttachment): JsonObject = JsonObject(buildMap {
        putAll(a.template)
        put("media_id", JsonPrimitive(a.mediaId))
        a.poster?.let { put("poster_attachment", attachmentJson(it)) }
    })

    /**
     * A no-op when the row is gone, so a late result cannot bring back a sent or discarded
     * message.
     */
    private fun replaceOutbox(item: OutboxItem) {
        synchronized(lock) {
            val i = outbox.indexOfFirst { it.clientMessageId == item.clientMessageId }
            if (i >= 0) { outbox[i] = item; cache.saveOutbox(outbox) }
        }
    }

    /** Sealed copies, and plain files that were made for sending, go once the message is gone. */
    private fun deleteFiles(a: OutboxAttachment) {
        // Only files inside outgoingDir are deleted. An original picked from elsewhere and
        // uploaded unsealed stays where it is.
        File(a.sealedPath).takeIf { it.parentFile == outgoingDir }?.delete()
        File(a.plainPath).takeIf { it.parentFile == outgoingDir }?.delete()
        a.poster?.let(::deleteFiles)
    }

    /**
     * Items without a client id are ignored here and in cancelSend.
     */
    fun retrySend(item: ChatItem) { item.clientMessageId?.let(::retry) }

    fun cancelSend(item: ChatItem) { item.clientMessageId?.let(::discard) }

    /**
     * Clears the failure so the row shows SENDING again, then starts a new delivery.
     */
    fun retry(clientMessageId: String) {
        val item = synchronized(lock) { outbox.firstOrNull { it.clientMessageId == clientMessageId } } ?: return
        replaceOutbox(item.copy(failed = false, error = null))
        publishFeed(item.conversationId)
        deliver(clientMessageId)
    }

    /**
     * Removes the row under the lock first, then deletes its temporary files and refreshes the
     * feed.
     */
    fun discard(clientMessageId: String) {
        val item = synchronized(lock) {
            outbox.firstOrNull { it.clientMessageId == clientMessageId }?.also {
                outbox.remove(it); cache.saveOutbox(outbox)
            }
        } ?: return
        item.attachments.forEach(::deleteFiles)
        publishFeed(item.conversationId)
    }

    // --- encryption ---

    private class Sealed(val ciphertext: String?, val nonce: String?, val meta: Map<String, JsonElement>, val key: ByteArray?)

    /**
     * Text as [MessageText] reads it: direct chats under a message key with an envelope for each
     * device, the saved chat with the saved key, group/public/voice in plain text. Null: no key.
     */
    private fun seal(c: Conversation, plain: String): Sealed? {
        /**
         * Plain kinds send the text as is. Empty text becomes a null ciphertext for media-only
         * messages.
         */
        if (MessageText.plainAllowed(c.kind)) return Sealed(plain.ifEmpty { null }, null, emptyMap(), null)
        /**
         * Without the user's secret key no encrypted conversation can be sealed.
         */
        val secret = session.secretKey ?: return null
        val s = runCatching {
            when {
                c.isSaved -> crypto.sealSaved(plain.toByteArray(), secret)
                // A direct chat whose peer has no public key makes seal return null. Any exception
                // in sealing does the same through runCatching.
                c.isDirect -> crypto.sealDirect(plain.toByteArray(), E2ECrypto.unb64(c.peer(myId)?.e2ePublicKey ?: return null), secret)
                else -> return null
            }
        }.getOrNull() ?: return null
        /**
         * Envelope meta goes into the message meta. The key is kept to seal attachments.
         */
        return Sealed(s.ciphertext, s.nonce, s.meta?.toJson().orEmpty(), s.key)
    }

    // --- editing, deleting, forwarding ---

    suspend fun editText(conversationId: String, messageId: String, text: String): String? {
        // Returns null on success, otherwise a message to show.
        val c = conversation(conversationId) ?: return NO_CHAT
        val old = synchronized(lock) { feeds[conversationId]?.messages?.firstOrNull { it.id == messageId } }
        val secret = session.secretKey
        // The message key stays, so attachments sealed with it still open and meta is left as is.
        val key = old?.let { MessageText.envelopeMeta(it.meta) }?.let { m -> secret?.let { crypto.openMessageKey(m, it) } }
        // When the old message key opens, the text is sealed again with it under a fresh nonce.
        // Otherwise (a plain chat, or a message not in the feed) it is sealed anew.
        val s = if (key == null) seal(c, text) ?: return NO_KEY else {
            val n = crypto.randomBytes(24)
            Sealed(E2ECrypto.b64(crypto.secretbox(text.toByteArray(), n, key)), E2ECrypto.b64(n), emptyMap(), key)
        }
        // New envelope meta is merged over the old meta. With the old key, or in plain chats, meta
        // is sent as null.
        val meta = if (key != null || s.meta.isEmpty()) null else JsonObject(old?.meta.orEmpty() + s.meta)
        return try {
            // The server's updated copy is applied through updated, as for a socket edit.
            updated(api.editMessage(conversationId, messageId, s.ciphertext, s.nonce, meta))
            null
        } catch (e: IOException) {
            e.message ?: "Не удалось изменить сообщение"
        }
    }

    /**
     * Local removal happens only after the server accepts. forAll maps to scope "all", otherwise
     * "me".
     */
    suspend fun deleteMessages(conversationId: String, ids: List<String>, forAll: Boolean): String? {
        try {
            api.deleteMessages(conversationId, ids, if (forAll) "all" else "me")
        } catch (e: IOException) {
            return e.message ?: "Не удалось удалить"
        }
        removed(conversationId, ids)
        return null
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun forward(item: ChatItem, fromConversationId: String, toConversationId: String): String? {
        val c = conversation(toConversationId) ?: return NO_CHAT
        // The text is sealed again for the target conversation's keys.
        val s = seal(c, item.text) ?: return NO_KEY
        val meta = HashMap(s.meta)
        // The original sender's display name goes along as forwarded_from.
        meta["forwarded_from"] = JsonPrimitive(item.senderName)
        item.sticker?.let { meta["sticker"] = it.toJson() }
        // Any attachment whose key cannot be wrapped again aborts the whole forward with NO_KEY
        // before anything is sent.
        if (item.media.isNotEmpty()) meta["attachments"] = JsonArray(item.media.map { forwarded(it, c) ?: return NO_KEY })
        return try {
            received(api.send(c.id, MessageCreate(s.ciphertext, s.nonce, meta = JsonObject(meta))))
            null
        } catch (e: IOException) {
            e.message ?: "Не удалось переслать"
        }
    }

    /** The attachment keeps its media id; its file key goes in envelopes of its own for the target's members. */
    private fun forwarded(ref: MediaRef, c: Conversation): JsonObject? {
        // Copies the raw attachment without its "e2e_" fields, so the source chat's envelopes do
        // not travel. An encrypted file's key is wrapped for every member's public key, or only
        // for the user's own key when no member has one, with one envelope per target key. The
        // media id stays, so nothing is uploaded again.
        val out = HashMap(ref.attachment.raw.filterKeys { !it.startsWith("e2e_") })
        ref.poster?.let { out["poster_attachment"] = forwarded(it, c) ?: return null }
        if (!ref.attachment.unencrypted) {
            val secret = session.secretKey ?: return null
            val key = ref.keys.firstOrNull() ?: return null
            val myPub = crypto.publicKeyFor(secret)
            val targets = c.members.mapNotNull { it.e2ePublicKey }.map(E2ECrypto::unb64).ifEmpty { listOf(myPub) }
            val envelopes = targets.flatMap { crypto.wrapKey(key, it, secret).envelopes }.distinctBy { it.targetPublicKey }
            out += E2ECrypto.EnvelopeMeta(envelopes, E2ECrypto.b64(myPub), null).toJson()
        }
        return JsonObject(out)
    }

    // --- realtime and sync ---

    /** Событие сокета (или из pending-events); звонки и голос уходят своим обработчикам. */
    fun handle(e: EventEnvelope) {
        // Payloads that fail to decode are ignored. Types matching no branch and no prefix are
        // dropped.
        val p = e.payload
        when (e.eventType) {
            "message_created" -> message(p)?.let(::received)
            "message_updated" -> message(p)?.let(::updated)
            "messages_deleted" -> {
                val ids = (p["message_ids"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.orEmpty()
                str(p, "conversation_id")?.let { removed(it, ids) }
            }
            "conversation_read" -> read(p)
            "typing" -> typing(p)
            "presence" -> presence(p)
            "conversation_updated" -> {
                // A conversation that cannot be decoded triggers a full resync instead.
                val c = (p["conversation"] as? JsonObject)?.let {
                    runCatching { appJson.decodeFromJsonElement(Conversation.serializer(), it) }.getOrNull()
                }
                if (c == null) scope.launch { resync() } else {
                    synchronized(lock) { conversations[c.id] = c; cache.saveConversations(conversations.values.toList()) }
                    publishRows(); publishFeed(c.id)
                }
            }
            "conversation_removed" -> str(p, "conversation_id")?.let { id ->
                synchronized(lock) {
                    // The feed goes too, so later events for this id touch nothing.
                    conversations.remove(id); previews.remove(id); feeds.remove(id)
                    cache.saveConversations(conversations.values.toList()); cache.savePreviews(previews)
                }
                publishRows()
            }
            else -> when {
                e.eventType.startsWith("call_") -> onCallEvent(e)
                e.eventType.startsWith("voice_") -> onVoiceEvent(e)
            }
        }
    }

    /**
     * Null for a payload that does not decode as Message.
     */
    private fun message(p: JsonObject): Message? =
        runCatching { appJson.decodeFromJsonElement(Message.serializer(), p) }.getOrNull()

    /** A new message, from the send response or the socket (either may come first). */
    private fun received(m: Message) {
        val id = m.conversationId
        val mine = m.sender?.id == myId
        val known = synchronized(lock) {
            val c = conversations[id]
            val last = previews[id]
            if (last == null || MessageTimeComparator().compare(last, m) <= 0) previews[id] = m
            if (c != null) {
                val at = parseTime(m.createdAt)
                val newer = at != null && at > (c.lastMessageAt?.let(::parseTime) ?: Instant.EPOCH)
                val seen = mine || (openId == id && foreground)
                if (newer) conversations[id] = c.copy(
                    lastMessageAt = m.createdAt,
                    unreadCount = if (seen) c.unreadCount else c.unreadCount + 1,
                )
            }
            // A peer's message ends their typing indicator at once.
            if (!mine) typingUntil.remove(id)
            str(m.meta, "client_message_id")?.let { cm ->
                if (outbox.removeAll { it.clientMessageId == cm }) cache.saveOutbox(outbox)
            }
            // Merged only into an open feed. A closed chat gets the message from the server when
            // next opened.
            feeds[id]?.let { it.messages = mergeInto(it.messages, listOf(m)); cache.saveMessages(id, it.messages) }
            cache.savePreviews(previews); cache.saveConversations(conversations.values.toList())
            c != null
        }
        if (!known) scope.launch { resync() }
        publishRows(); publishFeed(id)
        if (!mine && openId == id && foreground) scope.launch { runCatching { markRead(id) } }
    }

    /**
     * Replaces only a message that is already the preview or already in the feed. Unknown ids are
     * not added.
     */
    private fun updated(m: Message) {
        val id = m.conversationId
        synchronized(lock) {
            if (previews[id]?.id == m.id) { previews[id] = m; cache.savePreviews(previews) }
            feeds[id]?.let { f ->
                if (f.messages.any { it.id == m.id }) { f.messages = mergeInto(f.messages, listOf(m)); cache.saveMessages(id, f.messages) }
            }
        }
        publishRows(); publishFeed(id)
    }

    /**
     * When the preview is removed it falls back to the newest message left in the feed. Without a
     * feed the preview is simply dropped.
     */
    private fun removed(conversationId: String, ids: List<String>) {
        synchronized(lock) {
            feeds[conversationId]?.let { f ->
                f.messages = f.messages.filter { it.id !in ids }
                cache.saveMessages(conversationId, f.messages)
            }
            if (previews[conversationId]?.let { it.id in ids } == true) {
                val rest = feeds[conversationId]?.messages?.lastOrNull()
                if (rest != null) previews[conversationId] = rest else previews.remove(conversationId)
                cache.savePreviews(previews)
            }
        }
        publishRows(); publishFeed(conversationId)
    }

    /**
     * The user's own read, for example from another device, zeroes the unread count and fires
     * onRead. A peer's read keeps the later of the stored and new times, so an older event cannot
     * move it back.
     */
    private fun read(p: JsonObject) {
        val id = str(p, "conversation_id") ?: return
        val mine = str(p, "user_id") == myId
        synchronized(lock) {
            val c = conversations[id] ?: return
            conversations[id] = if (mine) c.copy(unreadCount = 0)
                else c.copy(peerLastReadAt = listOfNotNull(c.peerLastReadAt, str(p, "read_at")).maxByOrNull { parseTime(it) ?: Instant.EPOCH })
            cache.saveConversations(conversations.values.toList())
        }
        publishRows(); publishFeed(id)
        if (mine) onRead(id)
    }

    /**
     * The user's own signals are ignored. Each signal sets the deadline to now plus 5 s. The
     * delayed republish 50 ms past it hides the indicator unless a newer signal has moved the
     * deadline on.
     */
    private fun typing(p: JsonObject) {
        val id = str(p, "conversation_id") ?: return
        if (str(p, "user_id") == myId) return
        synchronized(lock) { typingUntil[id] = System.currentTimeMillis() + TYPING_MS }
        publishRows()
        scope.launch { delay(TYPING_MS + 50); publishRows() }
    }

    /**
     * Updates this user in every conversation they belong to. An alert is raised only on an
     * offline-to-online change of someone else, and if several conversations match, the last
     * match's title is used.
     */
    private fun presence(p: JsonObject) {
        val userId = str(p, "user_id") ?: return
        val online = (p["online"] as? JsonPrimitive)?.booleanOrNull == true
        var cameOnline: String? = null
        synchronized(lock) {
            for (c in conversations.values.toList()) {
                val u = c.members.firstOrNull { it.id == userId } ?: continue
                if (online && !u.online && userId != myId) cameOnline = u.title
                conversations[c.id] = c.copy(members = c.members.map {
                    // A missing last_seen_at keeps the previous value.
                    if (it.id == userId) it.copy(online = online, lastSeenAt = str(p, "last_seen_at") ?: it.lastSeenAt) else it
                })
            }
        }
        publishRows()
        cameOnline?.let { _presenceAlerts.tryEmit(it) }
    }

    /**
     * Беседы и превью с сервера, пользователь и его ключ, отложенные события, открытые чаты и
     * неотправленное. Ошибки сети только пишутся в лог.
     */
    suspend fun resync() {
        // The order matters: the user and key check come first, then the list and previews are
        // replaced whole (each preview is the newest message of its conversation). Pending events
        // are then replayed over the fresh state, open feeds are refreshed, and queued messages
        // that have not failed are delivered. Failed ones wait for retry.
        try {
            val me = api.me()
            session.setUser(me)
            session.verifyKeyAgainst(me)
            val list = api.conversations()
            val last = api.previews(list.map { it.id }).mapNotNull { p ->
                p.messages.maxWithOrNull(MessageTimeComparator())?.let { p.conversationId to it }
            }.toMap()
            synchronized(lock) {
                conversations.clear(); list.forEach { conversations[it.id] = it }
                previews.clear(); previews.putAll(last)
                cache.saveConversations(list); cache.savePreviews(previews)
            }
            publishRows()
            api.pendingEvents().forEach(::handle)
            // Feeds refresh one after another. An error stops the rest and falls into the log
            // below.
            synchronized(lock) { feeds.keys.toList() }.forEach { refresh(it) }
            synchronized(lock) { outbox.filter { !it.failed }.map { it.clientMessageId } }.forEach(::deliver)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "resync: ${e.message}")
        }
    }

    /** Приложение снова на экране: открытый чат обновить и прочитать. */
    fun onBecameVisible() {
        // Does nothing when no chat is open.
        val id = openId ?: return
        scope.launch {
            try { refresh(id); markRead(id) } catch (e: IOException) { Log.w(TAG, "visible: ${e.message}") }
        }
    }

    /** Выход: всё в памяти и на диске забыть. */
    fun clear() {
        // Wipes memory and the disk cache in one lock section, so no publish sees half-cleared
        // state.
        synchronized(lock) {
            conversations.clear(); previews.clear(); typingUntil.clear()
            outbox.clear(); feeds.clear(); openId = null
            cache.clear()
            _rows.value = emptyList()
        }
    }

    companion object {
        private const val TAG = "NextChats"
        private const val NO_CHAT = "Беседа не найдена"
        private const val NO_KEY = "Ключ шифрования недоступен"
        /** «Печатает…» гаснет, если новых сигналов нет. */
        private const val TYPING_MS = 5_000L

        /** ISO-8601 from the server; without a zone it is UTC. Null if unreadable. */
        fun parseTime(s: String): Instant? =
            runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
                ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()

        /**
         * Only string primitives count. A number or boolean under the key gives null.
         */
        private fun str(o: JsonObject, key: String): String? =
            (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /**
         * A missing key or a non-boolean value counts as false.
         */
        private fun bool(o: JsonObject, key: String): Boolean =
            (o[key] as? JsonPrimitive)?.booleanOrNull == true
    }
}
