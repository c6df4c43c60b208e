package ru.garveto.next

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import ru.garveto.next.data.Api
import ru.garveto.next.data.TokenResponse

/** The app as Robolectric created it from the manifest. */
fun app(): GarvetoApp = ApplicationProvider.getApplicationContext()

/** Waits for [cond], letting the main looper run meanwhile. */
fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

fun signIn(login: String = "alice"): AppGraph {
    val graph = app().graph
    val r = runBlocking { graph.login(login, "$login-pass") }
    assertTrue(r.toString(), r is AppGraph.LoginResult.Ok)
    return graph
}

/** Another user (or device) talking to the stub server through the app's own Api. */
class OtherUser(login: String) : Api.TokenSource {
    private var token: String? = null
    override fun current() = token
    override fun replace(response: TokenResponse) { token = response.accessToken }
    override fun signedOut() { token = null }
    val api = Api(StubServer.origin, this)
    val user = runBlocking { api.login(login, "$login-pass") }.also { replace(it) }.user
}
