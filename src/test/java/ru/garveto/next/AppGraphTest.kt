/*
 * Drives AppGraph against the stub server through sign-in, restart with a kept session, sign-out,
 * an unreachable server and key recovery from another device. The stub server is started once for
 * the class. loginWithTheServerDown stops it and starts it again, keeping its port and data.
 * keyFromAnotherDevice plays the other device by calling the server with the graph's own token and
 * HTTP client.
 */
package ru.garveto.next

import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.garveto.next.crypto.E2ECrypto
import ru.garveto.next.data.KeyState
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppGraphTest {
    companion object {
        /**
         * StubServer.start returns early while its process is alive, so calling it again is a
         * no-op.
         */
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    @Test fun startSignedOutThenLoginAndRestartSignedIn() {
        val graph = app().graph
        assertFalse(graph.signedIn.value)

        val wrong = runBlocking { graph.login("alice", "nope") }
        assertEquals(AppGraph.LoginResult.Error("Неверный логин или пароль"), wrong)

        val ok = runBlocking { graph.login("alice", "alice-pass") }
        assertEquals(AppGraph.LoginResult.Ok(KeyState.READY), ok)
        assertTrue(graph.signedIn.value)

        // A new start with the kept session: the socket connects and the chat list comes from the server.
        val again = AppGraph(app())
        // This second AppGraph is built on the same app, so it starts signed in from the session
        // the first login kept, without calling login.
        assertTrue(again.signedIn.value)
        waitUntil { again.socket.connected.value }
        again.onForeground(true)
        waitUntil { again.chats.rows.value.any { it.conversation.title == "Команда" } }

        again.logout()
        assertFalse(again.signedIn.value)
        assertFalse(again.socket.connected.value)
        // The first graph is signed out as well, so it does not stay signed in after this test.
        graph.logout()
    }

    @Test fun loginWithTheServerDown() {
        StubServer.stop()
        try {
            assertEquals(AppGraph.LoginResult.Error("Нет связи с сервером"), runBlocking { app().graph.login("alice", "alice-pass") })
        } finally {
            // This runs in finally, so the server is back even if the assertion fails. Because the
            // port is kept, the origin other tests use still points at it.
            StubServer.start()
        }
        assertFalse(app().graph.signedIn.value)
    }

    /** carol has no password backup: login asks another device, which approves, declines or lets it expire. */
    @Test fun keyFromAnotherDevice() {
        val graph = signIn("carol")
        // Decline and expire each end the request, and the call at the bottom of the loop raises a
        // new one, so the next round finds it WAITING. Approve comes last because it leaves the
        // key READY.
        for (answer in listOf("decline", "expire", "approve")) {
            waitUntil { graph.keyRequest.value?.status == AppGraph.KeyRequestUi.Status.WAITING }
            // Index 0 is taken because each round raises exactly one request.
            val pending = JSONArray(other("GET", "users/me/key-requests?status=pending", graph)).getJSONObject(0)
            val body = JSONObject()
            if (answer == "approve") {
                // On approve, carol's secret from seed.json is boxed to the requester's public key
                // with a fresh 24-byte nonce. The sender key sent with it is derived from that
                // same secret.
                val secret = E2ECrypto.unb64(seedSecret("carol"))
                val nonce = graph.crypto.randomBytes(24)
                body.put("ciphertext", E2ECrypto.b64(graph.crypto.box(secret, nonce, E2ECrypto.unb64(pending.getString("public_key")), secret)))
                    .put("nonce", E2ECrypto.b64(nonce))
                    .put("sender_public_key", E2ECrypto.b64(graph.crypto.publicKeyFor(secret)))
            }
            // Decline and expire send an empty JSON object as the body.
            other("POST", "users/me/key-requests/${pending.getString("id")}/$answer", graph, body.toString())
            when (answer) {
                "decline" -> waitUntil { graph.keyRequest.value?.status == AppGraph.KeyRequestUi.Status.DECLINED }
                "expire" -> waitUntil { graph.keyRequest.value?.status == AppGraph.KeyRequestUi.Status.EXPIRED }
                else -> waitUntil { graph.keyRequest.value == null && graph.session.keyState.value == KeyState.READY }
            }
            if (answer != "approve") graph.requestKeyFromOtherDevice()
        }
    }

    /** The other device: same account, the test-only key-request routes. */
    private fun other(method: String, path: String, graph: AppGraph, body: String? = null): String {
        // The paths have no leading slash and are joined to base by plain string concatenation.
        val req = Request.Builder().url(graph.api.base.toString() + path)
            .header("Authorization", "Bearer " + graph.session.current())
            .method(method, body?.toRequestBody("application/json".toMediaType())).build()
        return graph.api.http.newCall(req).execute().use { it.body!!.string() }
    }

    private fun seedSecret(user: String): String {
        val users = JSONObject(File("stubs/server/seed.json").readText()).getJSONArray("users")
        // first throws NoSuchElementException if seed.json has no user of that name.
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == user }.getString("secret_key")
    }
}
