/*
 * Checks end-to-end sealing against the stub server. Direct and saved texts must open for their
 * readers, a sealed file must read back through RangeReader across chunks, and a plain 200
 * response must be streamed to its end through RangeDataSource. Alice uses the app's session and
 * crypto after a login that restores her key. Bob's secret key comes from the stub's seed file.
 * The first two tests log in again through aliceAndBob, because all tests share one session on the
 * Robolectric application.
 */
package ru.garveto.next.crypto

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garveto.next.BuildConfig
import ru.garveto.next.StubServer
import ru.garveto.next.data.Api
import ru.garveto.next.data.MessageCreate
import ru.garveto.next.data.Session
import ru.garveto.next.data.UserPublic
import ru.garveto.next.data.Vault
import ru.garveto.next.data.appJson
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.RangeDataSource
import ru.garveto.next.media.RangeReader

/** Alice seals with E2ECrypto; Bob (his secret from the seed, as another device) opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SealedMessagesTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val crypto = E2ECrypto(LazySodiumAndroid(SodiumAndroid()))
    private val session = Session(app, Vault(app), crypto)
    private val api = Api(BuildConfig.API_ORIGIN, session)
    private val text = MessageText(crypto)
    /**
     * Bob's secret key is stored as base64 in the seed's users array and decoded with unb64.
     */
    private val bobSecret = appJson.parseToJsonElement(File("stubs/server/seed.json").readText())
        .jsonObject["users"]!!.jsonArray.map { it.jsonObject }
        .first { it["username"]!!.jsonPrimitive.content == "bob" }["secret_key"]!!.jsonPrimitive.content
        .let(E2ECrypto::unb64)

    /**
     * Logs alice in, restores her key, and returns her user paired with bob as the peer of their
     * direct chat.
     */
    private suspend fun aliceAndBob(): Pair<UserPublic, UserPublic> {
        val resp = api.login("alice", "alice-pass")
        session.replace(resp)
        session.restoreKey(resp.user, api.e2eBackup(), "alice-pass")
        return resp.user to api.openDirect("bob").peer(resp.user.id)!!
    }

    @Test fun directAndSavedTextsOpenForTheirReaders() = runBlocking {
        val (alice, bob) = aliceAndBob()
        val chat = api.openDirect("bob")
        // Sealed for bob's public key with alice's secret. The seal's meta travels with the
        // message.
        val s = crypto.sealDirect("Привет".toByteArray(), E2ECrypto.unb64(bob.e2ePublicKey!!), session.secretKey!!)
        val m = api.send(chat.id, MessageCreate(s.ciphertext, s.nonce, meta = s.meta!!.toJson()))
        // Both readers resolve the same server copy, each with their own secret and the other side
        // as peer.
        fun readAs(me: UserPublic, secret: ByteArray, peer: UserPublic) = text.resolve(
            MessageText.Input("direct", m.messageType, m.ciphertext, m.nonce, m.meta, m.sender?.id, me.id, peer.e2ePublicKey),
            secret,
        )
        assertEquals(MessageText.Result.Plain("Привет"), readAs(bob, bobSecret, alice))
        assertEquals(MessageText.Result.Plain("Привет"), readAs(alice, session.secretKey!!, bob))

        // A saved text is sealed with the owner's secret alone, so no peer key is passed.
        val saved = crypto.sealSaved("себе".toByteArray(), bobSecret)
        val input = MessageText.Input("saved", "text", saved.ciphertext, saved.nonce, JsonObject(emptyMap()), bob.id, bob.id, null)
        assertEquals(MessageText.Result.Plain("себе"), text.resolve(input, bobSecret))
    }

    @Test fun aSealedFileReadsBackThroughRangeReader() = runBlocking {
        val (alice, bob) = aliceAndBob()
        val chat = api.openDirect("bob")
        // Longer than one 512 KiB chunk, so the second chunk is decrypted from an offset.
        val plain = ByteArray(600_000) { (it % 251).toByte() }
        val src = File(app.cacheDir, "plain.bin").apply { writeBytes(plain) }
        // Sealing an empty text yields the key that the file is sealed with. The meta from this
        // seal lets bob's side get the attachment keys.
        val s = crypto.sealDirect(ByteArray(0), E2ECrypto.unb64(bob.e2ePublicKey!!), session.secretKey!!)
        val sealed = File(app.cacheDir, "sealed.bin")
        val nonce = crypto.sealFile(src, sealed, s.key)
        val up = api.upload(chat.id, sealed, "plain.bin") {}
        // The attachment entry names the upload, the file nonce and the plain size.
        val att = buildJsonObject { put("media_id", up.id); put("nonce", nonce); put("size", plain.size) }
        val meta = JsonObject(s.meta!!.toJson() + ("attachments" to JsonArray(listOf(att))))
        // The input as bob reads it: no ciphertext of its own, only the meta carrying the
        // attachment.
        val asBob = MessageText.Input("direct", "text", null, null, meta, alice.id, bob.id, alice.e2ePublicKey)
        val ref = MediaRef(Attachment.from(att)!!, text.attachmentKeys(asBob, att, bobSecret), emptyList())
        // session::current supplies the bearer for the requests.
        val reader = RangeReader(ref, api.http, BuildConfig.API_ORIGIN, session::current, crypto)
        val out = ByteArrayOutputStream()
        val buf = ByteArray(100_000)
        while (true) {
            // Reads from the offset reached so far, 100,000 bytes at a time. The read at 500,000
            // crosses the 524,288-byte chunk border. A negative count ends the loop.
            val n = reader.read(out.size().toLong(), buf, 0, buf.size)
            if (n < 0) break
            out.write(buf, 0, n)
        }
        assertArrayEquals(plain, out.toByteArray())
    }

    /** A server that ignores Range and answers a plain 200 without Content-Range: the player reads it to its end. */
    @Test fun aPlain200WithoutContentRangePlaysToItsEnd() {
        val body = ByteArray(1000) { it.toByte() }
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { o -> o.write(body) } }
            start()
        }
        try {
            val att = Attachment.from(buildJsonObject { put("media_id", "m1"); put("unencrypted", true) })!!
            // The unencrypted attachment needs no keys, and { null } sends no bearer.
            val reader = RangeReader(MediaRef(att, emptyList(), emptyList()), api.http, "http://localhost:${server.address.port}", { null }, crypto)
            val source = RangeDataSource(reader)
            // open reports LENGTH_UNSET because the response gives no Content-Range.
            assertEquals(C.LENGTH_UNSET.toLong(), source.open(DataSpec(Uri.parse("media://m1"))))
            val out = ByteArrayOutputStream()
            val buf = ByteArray(300)
            while (true) {
                // The 1,000 bytes take at least four reads of up to 300 before END_OF_INPUT.
                val n = source.read(buf, 0, buf.size)
                if (n == C.RESULT_END_OF_INPUT) break
                out.write(buf, 0, n)
            }
            assertArrayEquals(body, out.toByteArray())
        } finally {
            server.stop(0)
        }
    }
}
