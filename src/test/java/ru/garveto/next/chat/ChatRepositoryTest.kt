/*
 * Runs several complete chat stacks side by side in one process against the stub server and checks
 * that what one user does reaches the other. Each User has its own files, preferences, crypto,
 * session, API, media store, repository and realtime socket. A test creates users and logs them
 * in, which restores the E2E key and resyncs the list. It starts sockets where live events are
 * needed and polls repository state with until. Every User adds itself to users, so tearDown stops
 * each socket and cancels each scope after the test.
 */
package ru.garveto.next.chat

import android.app.Application
import android.content.ContextWrapper
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.garveto.next.StubServer
import ru.garveto.next.crypto.E2ECrypto
import ru.garveto.next.data.Api
import ru.garveto.next.data.DiskCache
import ru.garveto.next.data.KeyState
import ru.garveto.next.data.MessageCreate
import ru.garveto.next.data.Session
import ru.garveto.next.data.TokenResponse
import ru.garveto.next.data.Vault
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaStore
import ru.garveto.next.media.Outgoing
import ru.garveto.next.realtime.RealtimeSocket

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChatRepositoryTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { StubServer.start() }
    }

    /**
     * Filled by User's init and read only by tearDown.
     */
    private val users = ArrayList<User>()

    /** One seeded user with files of its own, its chat part joined as AppGraph joins it. */
    private inner class User(val name: String) {
        // Files, cache and preferences are namespaced by the user's name, so users sharing one
        // Robolectric application do not overwrite each other's session or cache.
        val ctx = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getFilesDir() = File(baseContext.filesDir, name).apply { mkdirs() }
            override fun getCacheDir() = File(baseContext.cacheDir, name).apply { mkdirs() }
            override fun getSharedPreferences(n: String, mode: Int) = baseContext.getSharedPreferences("$name-$n", mode)
        }
        // SupervisorJob keeps one failing child from cancelling the rest of this user's work.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val crypto = E2ECrypto(LazySodiumAndroid(SodiumAndroid()))
        val session = Session(ctx, Vault(ctx), crypto)
        val api = Api(StubServer.origin, session)
        val media = MediaStore(ctx, crypto, StubServer.origin, session::current, scope, api.http)
        val chats = ChatRepository(api, session, DiskCache(ctx), crypto, scope, media, Outgoing.dir(ctx))
        @Volatile var reconnects = 0
        // The last lambda runs on each reconnect. It counts reconnects, which the test waits on,
        // and resyncs the list so that events missed while down show up.
        val socket = RealtimeSocket(api, session, scope, chats::handle) {
            reconnects++
            scope.launch { chats.resync() }
        }

        init {
            // The repository sends typing through this socket, so the link must be set before
            // sendTyping is used.
            chats.sendTyping = socket::sendTyping
            users += this
        }

        // Logs in with the name-pass password and stores the token. It then restores the key from
        // the server backup, which must come back READY, and loads the chat list.
        fun login() = runBlocking {
            val r = api.login(name, "$name-pass")
            session.replace(r)
            assertEquals(KeyState.READY, session.restoreKey(r.user, api.e2eBackup(), "$name-pass"))
            chats.resync()
        }

        // Starts the socket and blocks until it reports connected.
        fun connect() { socket.start(); until { socket.connected.value } }
        fun row(id: String) = chats.rows.value.single { it.conversation.id == id }
        // Null when no item, or more than one item, has that text, so callers can wait for an item
        // to appear or disappear.
        fun item(id: String, text: String) = chats.feed(id).value.singleOrNull { it.text == text }
        val title get() = session.user.value!!.title
    }

    @After fun tearDown() = users.forEach { it.socket.stop(); it.scope.cancel() }

    /**
     * Polls every 50 ms for up to 15 seconds, then fails with "timed out".
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test fun textsReachTheOtherSideOverTheSocket() {
        val alice = User("alice").apply { login(); connect() }
        val bob = User("bob").apply { login() }
        // Bob comes online: Alice gets the alert and the online dot.
        until { alice.chats.conversation("c-team")!!.members.none { it.username == "bob" && it.online } }
        // The alert is awaited from before bob connects, so it cannot be missed. Its value is
        // bob's display title.
        val alert = alice.scope.async { alice.chats.presenceAlerts.first() }
        bob.connect()
        assertEquals("Боб", runBlocking { withTimeout(10_000) { alert.await() } })
        val dm = runBlocking { alice.api.openDirect("bob").id }
        until { alice.chats.conversation(dm) != null && bob.chats.conversation(dm) != null }
        until { alice.row(dm).online }
        runBlocking { alice.chats.open(dm) }

        // Sent encrypted, read decrypted on the list of the other side, unread, saved chat first.
        val unread = bob.row(dm).conversation.unreadCount
        alice.chats.sendText(dm, "привет")
        until { bob.row(dm).preview == "привет" && bob.row(dm).conversation.unreadCount == unread + 1 }
        assertTrue(bob.chats.rows.value.first().conversation.isSaved)
        // The server's copies never hold the plain text as their ciphertext.
        assertTrue(runBlocking { alice.api.messages(dm) }.none { it.ciphertext == "привет" })

        // Bob opens the chat: Alice sees the read tick and the typing.
        runBlocking { bob.chats.open(dm) }
        assertEquals(0, bob.row(dm).conversation.unreadCount)
        until { alice.item(dm, "привет")?.status == SendStatus.READ }
        // Bob's typing goes out over his socket and shows on alice's row.
        bob.chats.sendTyping(dm)
        until { alice.row(dm).typing }

        // A reply carries its preview; an edit shows on both sides.
        bob.chats.sendText(dm, "и тебе", replyTo = bob.item(dm, "привет"))
        until { alice.item(dm, "и тебе")?.reply?.text == "привет" }
        // The server id of alice's message, reused for the edit and for the delete for all.
        val first = alice.item(dm, "привет")!!.serverId!!
        // editText, deleteMessages and forward return null on success, which these asserts rely
        // on.
        assertNull(runBlocking { alice.chats.editText(dm, first, "привет!") })
        until { bob.item(dm, "привет!")?.edited == true }

        // Delete for me stays on my side; for all goes from both.
        val answer = bob.item(dm, "и тебе")!!
        assertNull(runBlocking { bob.chats.deleteMessages(dm, listOf(answer.serverId!!), forAll = false) })
        // Deleting for himself removes the item from bob's feed right away, while alice keeps
        // hers.
        assertNull(bob.item(dm, "и тебе"))
        assertTrue(alice.item(dm, "и тебе") != null)
        assertNull(runBlocking { alice.chats.deleteMessages(dm, listOf(first), forAll = true) })
        until { bob.item(dm, "привет!") == null && alice.item(dm, "привет!") == null }

        // Forwarded into the group: Bob reads it there.
        assertNull(runBlocking { alice.chats.forward(alice.item(dm, "и тебе")!!, dm, "c-team") })
        runBlocking { bob.chats.open("c-team") }
        until { bob.item("c-team", "и тебе")?.forwardedFrom == "Боб" }

        // The socket drops: on reconnect the list is synced again.
        val drop = { (RealtimeSocket::class.java.getDeclaredField("ws").apply { isAccessible = true }.get(bob.socket) as WebSocket).cancel() }
        drop()
        alice.chats.sendText(dm, "после обрыва")
        // Exactly one drop so far. The message sent around the drop must reach bob's list after
        // the reconnect.
        until { bob.reconnects == 1 && bob.row(dm).preview == "после обрыва" }

        // The token expires, then the socket drops: the handshake's 401 gets a fresh token, events flow again.
        val stale = bob.session.current()
        // Stub route that makes bob's current bearer get 401 while refresh still accepts it.
        bob.api.http.newCall(Request.Builder().url("${StubServer.origin}/api/users/me/token/expire")
            .header("Authorization", "Bearer $stale").post("{}".toRequestBody()).build()).execute().close()
        drop()
        until { bob.reconnects == 2 }
        // The reconnect's handshake replaced the token.
        assertNotEquals(stale, bob.session.current())
        alice.chats.sendText(dm, "после истечения")
        until { bob.row(dm).preview == "после истечения" }

        // A refresh that the server refuses signs out.
        bob.session.replace(TokenResponse("unknown-token", bob.session.user.value!!))
        drop()
        // Both the user and the token are cleared.
        until { bob.session.user.value == null && bob.session.current() == null }
    }

    @Test fun mediaUploadsAndTheOtherSideReadsItBack() {
        val alice = User("alice").apply { login() }
        val bob = User("bob").apply { login(); connect() }
        // Both lists are resynced, so each side knows the new direct chat before bob opens it.
        val dm = runBlocking { alice.api.openDirect("bob").id.also { alice.chats.resync(); bob.chats.resync() } }
        runBlocking { bob.chats.open(dm) }
        // 200,000 bytes repeating the pattern 0 to 250, compared byte for byte after the round
        // trip.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        // Placed in Outgoing.dir, the same folder the repository was built with.
        val file = File(Outgoing.dir(alice.ctx), "note.bin").apply { writeBytes(bytes) }
        val out = Outgoing.describe(alice.ctx, file, "note.bin", "application/octet-stream", Attachment.Kind.FILE)
        // sendMedia returns Queued at once. Bob's item appears only after the upload and the send.
        assertEquals(ChatRepository.SendResult.Queued, alice.chats.sendMedia(dm, listOf(out), "файл"))

        until { bob.item(dm, "файл")?.media?.size == 1 }
        val ref = bob.item(dm, "файл")!!.media.single()
        assertEquals("note.bin", ref.attachment.name)
        // Bob's media store fetches the file, which must equal the original.
        assertTrue(runBlocking { bob.media.file(ref) }.readBytes().contentEquals(bytes))
    }

    @Test fun failedSendStaysFailedUntilRetriedOrDiscarded() {
        val alice = User("alice").apply { login() }
        // Alice's saved-messages conversation id as the stub names it.
        val saved = "saved-u-alice"
        runBlocking { alice.chats.open(saved) }
        // With the server down both sends fail. The restart in finally keeps later tests working.
        StubServer.stop()
        try {
            alice.chats.sendText(saved, "один")
            alice.chats.sendText(saved, "два")
            until { alice.item(saved, "один")?.status == SendStatus.FAILED && alice.item(saved, "два")?.status == SendStatus.FAILED }
        } finally {
            StubServer.start()
        }
        val dropped = alice.item(saved, "один")!!.clientMessageId!!
        alice.chats.discard(dropped)
        assertNull(alice.item(saved, "один"))
        alice.chats.retry(alice.item(saved, "два")!!.clientMessageId!!)
        until { alice.item(saved, "два")?.status == SendStatus.SENT }
        // Only the retried one reached the server.
        val sent = runBlocking { alice.api.messages(saved) }.map { (it.meta["client_message_id"] as JsonPrimitive).content }
        assertTrue(alice.item(saved, "два")!!.clientMessageId in sent && dropped !in sent)
    }

    @Test fun olderPagesLoadUntilTheStart() {
        val alice = User("alice").apply { login() }
        val bob = User("bob").apply { login() }
        // Bob posts 150 messages straight through the API, with no nonce and empty meta.
        runBlocking { repeat(150) { bob.api.send("c-team", MessageCreate("p$it", null, meta = JsonObject(emptyMap()))) } }
        runBlocking { alice.chats.open("c-team") }
        // Opening loads only 100 of the 150, so older pages remain.
        assertEquals(100, alice.chats.feed("c-team").value.size)
        // The loop ends once canLoadOlder reports the start reached.
        while (alice.chats.canLoadOlder("c-team")) runBlocking { alice.chats.loadOlder("c-team") }
        val texts = alice.chats.feed("c-team").value.map { it.text }
        assertTrue((0 until 150).all { "p$it" in texts })
        // The newest message is last in the feed.
        assertEquals("p149", texts.last())
    }
}
