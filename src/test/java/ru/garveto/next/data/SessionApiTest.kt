/*
 * Exercises Session and Api against the stub server. It covers a login whose key comes back from
 * the password backup and survives a restart through the vault. It covers the refresh-once rule on
 * 401 together with an unreachable refresh and a refused one. It covers the password-reset
 * captcha. The tests share one session on the Robolectric application, so state written by one can
 * be seen by the next.
 */
package ru.garveto.next.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.goterl.lazysodium.LazySodiumAndroid
import com.goterl.lazysodium.SodiumAndroid
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garveto.next.BuildConfig
import ru.garveto.next.StubServer
import ru.garveto.next.crypto.E2ECrypto

/** Session and Api as AppGraph builds them, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionApiTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val crypto = E2ECrypto(LazySodiumAndroid(SodiumAndroid()))
    private val session = Session(app, Vault(app), crypto)
    private val api = Api(BuildConfig.API_ORIGIN, session)

    @Test fun loginRestoresTheKeyFromThePasswordBackup() = runBlocking {
        val resp = api.login("alice", "alice-pass")
        session.replace(resp)
        assertEquals(KeyState.READY, session.restoreKey(resp.user, api.e2eBackup(), "alice-pass"))
        // After the restore, myPublicKey equals the key the account publishes.
        assertEquals(resp.user.e2ePublicKey, session.myPublicKey)
        // The account key as the restore takes it, with whitespace around it, still matches.
        session.verifyKeyAgainst(resp.user.copy(e2ePublicKey = " ${resp.user.e2ePublicKey}\n"))
        assertEquals(KeyState.READY, session.keyState.value)
        // A restart reads the token and the key back from the vault.
        val again = Session(app, Vault(app), crypto)
        assertEquals(session.current(), again.current())
        assertEquals(resp.user.e2ePublicKey, again.myPublicKey)
    }

    @Test fun a401RefreshesOnceAndARefusedRefreshSignsOut() = runBlocking {
        session.replace(api.login("bob", "bob-pass"))
        val old = session.current()
        // Test route of the stub: this bearer now gets 401, auth/refresh still takes it.
        api.http.newCall(Request.Builder().url("${BuildConfig.API_ORIGIN}/api/users/me/token/expire")
            .header("Authorization", "Bearer $old").post("{}".toRequestBody()).build()).execute().close()
        // me gets a 401, refreshes once and retries, so it returns bob under a new token.
        assertEquals("bob", api.me().username)
        assertNotEquals(old, session.current())

        // A refresh that can't reach the server is no refusal: the error comes through and the session stays.
        val down = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            // Refresh requests have their connection closed with no answer, and everything else
            // gets a bare 401. The refresh therefore fails with an IO error rather than a refusal.
            createContext("/") { if (it.requestURI.path.endsWith("refresh")) it.close() else it.sendResponseHeaders(401, -1) }
            start()
        }
        try {
            // A separate Api on the same session, pointed at that failing server.
            assertThrows(IOException::class.java) { runBlocking { Api("http://localhost:${down.address.port}", session).me() } }
            assertNotNull(session.current())
        } finally {
            down.stop(0)
        }

        // An unknown token: the 401 leads to a refresh the stub refuses, and the refusal clears
        // both the token and the user.
        session.replace(TokenResponse("unknown-token", session.user.value!!))
        assertEquals(401, assertThrows(ApiException::class.java) { runBlocking { api.me() } }.code)
        assertNull(session.current())
        assertNull(session.user.value)
    }

    @Test fun passwordResetAsksTheCaptchaThenSendsTheRequest() = runBlocking {
        val (id, prompt) = api.passwordResetCaptcha()
        // The prompt is an addition, and the answer is the sum of the two numbers the regex finds.
        val answer = Regex("""(\d+) \+ (\d+)""").find(prompt)!!.destructured.let { (a, b) -> a.toInt() + b.toInt() }
        // After a correct answer, the second value of the result must be present.
        assertNotNull(api.requestPasswordReset("alice@garveto.test", id, "$answer").second)
        // A used captcha is refused with the server's text.
        val e = assertThrows(ApiException::class.java) {
            runBlocking { api.requestPasswordReset("alice@garveto.test", id, "$answer") }
        }
        assertEquals("Неверный ответ на капчу", e.message)
    }
}
