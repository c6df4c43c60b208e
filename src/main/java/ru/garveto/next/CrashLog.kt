package ru.garveto.next

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File
import ru.garveto.next.data.Api

/**
 * Крэш-лог без внешних сервисов: необработанное исключение пишется в файл,
 * а [upload] потом отправляет его на сервер.
 */
object CrashLog {
    private const val FILE = "last-crash.txt"

    fun install(app: Application) {
        // The previous handler is kept and called after the file is written, so the normal crash
        // handling still runs.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                // Capped at 12,000 characters, and each crash overwrites the file, so only the
                // latest trace is kept.
                val text = "thread=${thread.name}\n${Log.getStackTraceString(error)}".take(12_000)
                File(app.filesDir, FILE).writeText(text)
            }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Отправить прошлый крэш (если был) и удалить. Тихо. */
    suspend fun upload(app: Application, api: Api) {
        val file = File(app.filesDir, FILE)
        if (!file.exists()) return
        val trace = runCatching { file.readText() }.getOrNull().orEmpty()
        val version = "${BuildConfig.VERSION_NAME} (${Build.MODEL}, Android ${Build.VERSION.RELEASE})"
        // A file that cannot be read also ends up here as an empty string and is deleted unsent.
        if (trace.isEmpty()) { file.delete(); return }
        if (runCatching { api.reportCrash(version, trace) }.isSuccess) file.delete()
        // ошибка отправки — файл остаётся до следующей попытки
    }
}
