package ru.garveto.next

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Сторож главного потока: если главный поток не отвечает 2 с, его стек
 * пишется в лог (не чаще раза в 5 с). [install] запускает сторож в фоновом потоке.
 */
object HangWatch {
    fun install() {
        val handler = Handler(Looper.getMainLooper())
        thread(isDaemon = true, name = "HangWatch") { watch(handler) }
    }

    private fun watch(handler: Handler) {
        var lastLogged = 0L
        while (true) {
            // Пинг на главный; не ответил за 2 с — поток завис, берём стек.
            val answered = AtomicBoolean(false)
            handler.post { answered.set(true) }
            Thread.sleep(2000)
            val blocked = !answered.get()
            if (blocked) {
                val now = System.currentTimeMillis()
                // Since lastLogged starts at 0, the first hang is always logged, and later ones at
                // most once every 5 s.
                if (now - lastLogged > 5000) {
                    // The stack is taken while the main thread is still blocked, and only its top
                    // 40 frames are logged.
                    val stack = Looper.getMainLooper().thread.stackTrace
                    Log.w("NextHang", "главный поток занят >2 с:\n  at " +
                        stack.take(40).joinToString("\n  at "))
                    lastLogged = now
                }
            }
        }
    }
}
