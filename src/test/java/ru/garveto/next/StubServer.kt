package ru.garveto.next

import java.io.File
import java.nio.file.Files
import kotlin.concurrent.thread

/**
 * The stub chat server (stubs/server/server.py) for tests: started on a free port of 127.0.0.1 with a
 * fresh data folder, and the app pointed at it through the `garveto.origin` system property, which must
 * be set before any app class reads BuildConfig.API_ORIGIN. [stop] and [start] again keep port and data.
 */
object StubServer {
    val data: File = Files.createTempDirectory("garveto-stub").toFile()
    private var process: Process? = null
    private var port = 0
    val origin get() = "http://127.0.0.1:$port"

    @Synchronized
    fun start(): String {
        if (process?.isAlive == true) return origin
        val p = ProcessBuilder("python3", "stubs/server/server.py", "--port", "$port", "--data", data.path)
            .redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader()
        val line = generateSequence { out.readLine() }.firstOrNull { it.startsWith("listening on ") }
            ?: error("the stub server did not start")
        port = line.substringAfterLast(':').trim().toInt()
        thread(isDaemon = true) { out.forEachLine { } }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        process = p
        System.setProperty("garveto.origin", origin)
        return origin
    }

    @Synchronized
    fun stop() {
        process?.run { destroy(); waitFor() }
    }
}
