package ru.garveto.next

import android.app.Activity
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.garveto.next.ui.PHONE
import ru.garveto.next.ui.startServerAndDisplays

/**
 * The app started as a phone starts it, for a person to look at; not a test (`mvn test` leaves it out), run by
 * the README's start command. The stub server runs on a free port of 127.0.0.1 with a fresh data folder, Robolectric
 * creates GarvetoApp from the manifest and MainActivity comes from the launcher intent. What the first screen shows is
 * printed; where Robolectric's native graphics runs (x86_64), the screen is also written to target/app-start.png.
 */
@RunWith(AppStart.Runner::class)
@Config(qualifiers = PHONE)
class AppStart {
    /** Robolectric with native graphics where it has them. */
    class Runner(c: Class<*>) : RobolectricTestRunner(c) {
        companion object {
            init { if (NATIVE) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    companion object {
        val NATIVE = System.getProperty("os.arch") in setOf("amd64", "x86_64")
        @JvmStatic @BeforeClass fun server() = startServerAndDisplays()
        @JvmStatic @AfterClass fun stop() = StubServer.stop()
    }

    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val launcher = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        ActivityScenario.launch<Activity>(launcher).use {
            rule.waitForIdle()
            println("The first screen of ${launcher.component!!.className}:\n" + rule.onRoot().printToString(Int.MAX_VALUE))
            if (NATIVE) File("target/app-start.png").outputStream().use {
                rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
                println("Written: target/app-start.png")
            }
        }
    }
}
