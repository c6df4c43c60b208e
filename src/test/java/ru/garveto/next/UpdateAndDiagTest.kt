/*
 * Tests four things: the self-update check against the manifest the stub server serves from its
 * data folder, crash upload at the next start, frame statistics sent when the process goes to the
 * background, and logging of a blocked main thread. Both update tests edit the manifest file in
 * place and restore it in a finally block, so later tests see the published version. Crash and
 * frame results are read back from the crash-reports log the stub server writes into its data
 * folder.
 */
package ru.garveto.next

import android.app.Activity
import android.app.NotificationManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowLog
import ru.garveto.next.diag.FrameStats
import ru.garveto.next.update.UpdateCheck

/** Robolectric's activities have no display context; a device's activity answers with its display. */
class ShownActivity : Activity() {
    /**
     * Returns the window manager's default display, so code that asks the activity for its display
     * gets one under Robolectric.
     */
    @Suppress("DEPRECATION") override fun getDisplay() = windowManager.defaultDisplay
}

@RunWith(RobolectricTestRunner::class)
class UpdateAndDiagTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StubServer.start() }
    }

    /**
     * Reads as empty until the server has written the log file.
     */
    private val crashes get() = StubServer.data.resolve("crash-reports.log").let { if (it.exists()) it.readText() else "" }

    @Test fun newerVersionOnTheServerIsOffered() {
        val manifest = StubServer.data.resolve("downloads/garveto-test-version.json")
        val published = manifest.readText()
        // Replacing the number in the published manifest makes it announce a newer build.
        manifest.writeText(published.replace("26102921", "26102922"))
        try {
            // checkNow returns true when it offered an update. The notification and the downloaded
            // apk are checked next.
            assertTrue(runBlocking { UpdateCheck.checkNow(app()) })
        } finally {
            manifest.writeText(published)
        }
        val n = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "updates" }
        assertEquals("updates", n.channelId)
        // The apk is kept in the cache's update folder under a name carrying the new number.
        assertTrue(app().cacheDir.resolve("update/Garveto-Test-26102922.apk").exists())
        // The published version is the installed one: nothing more is offered.
        assertFalse(runBlocking { UpdateCheck.checkNow(app()) })
    }

    @Test fun downloadThatDoesNotMatchTheManifestIsNotOffered() {
        val manifest = StubServer.data.resolve("downloads/garveto-test-version.json")
        val published = manifest.readText()
        // Each pass adds one wrong pin, either a one-byte size or a sha256 that differs from the
        // file's. Either pin must make checkNow throw.
        for (pin in listOf("\"sizeBytes\": 1", "\"sha256\": \"${"0".repeat(64)}\"")) {
            // replaceFirst puts the pin right after the manifest's opening brace, as its first
            // field.
            manifest.writeText(published.replace("26102921", "26102923").replaceFirst("{", "{$pin, "))
            try {
                assertTrue(runCatching { runBlocking { UpdateCheck.checkNow(app()) } }.isFailure)
            } finally {
                manifest.writeText(published)
            }
        }
        assertTrue(shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.none { it.channelId == "updates" })
        // listFiles is null when the folder was never made, and isNullOrEmpty accepts that too.
        assertTrue(app().cacheDir.resolve("update").listFiles().isNullOrEmpty())
    }

    @Test fun crashIsUploadedAtTheNextStartAndFrameStatsOnBackground() {
        // An uncaught exception on another thread must leave last-crash.txt behind, which is
        // checked right after the join.
        thread { throw IllegalStateException("crash-for-the-log") }.join()
        assertTrue(app().filesDir.resolve("last-crash.txt").exists())
        signIn()
        // A fresh AppGraph while signed in uploads the saved crash and deletes the file. The wait
        // is on that deletion.
        AppGraph(app()) // the next start, signed in
        waitUntil { !app().filesDir.resolve("last-crash.txt").exists() }
        assertTrue(crashes.contains("crash-for-the-log"))

        // setup takes the activity through create, start and resume, so it has a window for
        // FrameStats to attach to.
        val activity = Robolectric.buildActivity(ShownActivity::class.java).setup().get()
        FrameStats.attach(activity)
        // One frame's metrics are reported, hence frames=1 in the expected report.
        shadowOf(activity.window).reportOnFrameMetricsAvailable(
            FrameMetricsBuilder().build())
        Thread.sleep(300) // the listener runs on the FrameStats thread
        // Under Robolectric the process lifecycle is a LifecycleRegistry, so the test can move it
        // to started and then to stopped, which sends the stats.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        // The log stores the report's newline as a backslash followed by n, hence the escaped
        // form.
        waitUntil { crashes.contains("FrameStats\\nstart: frames=1 ") }
    }

    @Test fun blockedMainThreadIsLogged() {
        ShadowLog.clear()
        Thread.sleep(4500) // the main thread answers nothing meanwhile
        // ShadowLog was cleared first, so only a message logged during the sleep counts.
        assertTrue(ShadowLog.getLogsForTag("NextHang").any { it.msg.contains("главный поток занят") })
    }
}
