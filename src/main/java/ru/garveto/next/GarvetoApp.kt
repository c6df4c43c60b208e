/*
 * Wires up the process at startup: it installs the crash file handler and the main-thread
 * watchdog, prepares push, builds AppGraph, then links chat reads to clearing notifications and
 * schedules update checks. A process-wide lifecycle observer reports foreground and background to
 * the graph and, on going to background, sends drained frame statistics through the crash report
 * call when signed in.
 */
package ru.garveto.next

import android.app.Application
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.Configuration
import kotlinx.coroutines.launch
import ru.garveto.next.diag.FrameStats
import ru.garveto.next.push.Push
import ru.garveto.next.update.UpdateCheck

class GarvetoApp : Application(), Configuration.Provider {
    /** WorkManager also starts on demand, where no androidx.startup provider runs (Robolectric). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Installed first, so an uncaught exception in any later startup step is still written to
        // the crash file.
        CrashLog.install(this)
        HangWatch.install()
        Push.init(this)
        // Must be assigned before setOnRead and the lifecycle callbacks read graph; an earlier
        // read of the lateinit property throws.
        graph = AppGraph(this)
        Push.register(this)
        // Прочитанный чат → убрать его нотификацию.
        graph.chats.setOnRead { Push.cancelFor(this, it) }
        UpdateCheck.schedule(this)
        // Передний план / фон всего процесса.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = graph.onForeground(true)
            override fun onStop(owner: LifecycleOwner) {
                graph.onForeground(false)
                // Накопленную статистику кадров тихо отправить на сервер.
                FrameStats.drain()?.let { hist ->
                    if (graph.session.signedIn) graph.scope.launch {
                        // A failed send is ignored here, so going to background never crashes over
                        // statistics.
                        runCatching {
                            graph.api.reportCrash(
                                "${BuildConfig.VERSION_NAME} (${Build.MODEL}, " +
                                    "Android ${Build.VERSION.RELEASE})", hist)
                        }
                    }
                }
            }
        })
    }
}
