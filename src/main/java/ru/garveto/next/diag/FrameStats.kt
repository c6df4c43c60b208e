/*
 * Records the total duration of each frame from a window's frame-metrics listener, which runs on a
 * dedicated handler thread, into counters keyed by a label, and returns them as text on demand.
 * attach starts a 10-second "start" window and derives the frame budget from the display refresh
 * rate. Each frame is then labelled "start", the MotionQuiet reason while quiet, or "other". drain
 * formats and clears the counters under the same lock the listener takes.
 */
package ru.garveto.next.diag

import android.app.Activity
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.view.FrameMetrics
import ru.garveto.next.media.MotionQuiet

/**
 * Статистика кадровых таймингов для диагностики лагов ([FrameMetrics] обсервер,
 * отдельный поток "FrameStats").
 *
 * В [drain] возвращает срез по бакет-меткам ("start", причина из [MotionQuiet] или "other")
 * и сбрасывает окно. "start" — первые 10 с после [attach].
 */
object FrameStats {

    private class Bucket {
        var frames = 0
        var janky = 0
        var over50 = 0
        var worstMs = 0L
    }

    private val buckets = LinkedHashMap<String, Bucket>()

    @Volatile
    private var startEnd = 0L

    private val thread by lazy { HandlerThread("FrameStats").apply { start() } }

    fun attach(activity: Activity) {
        // Frames reported before this uptime instant count as "start"; calling attach again
        // restarts the window.
        startEnd = SystemClock.uptimeMillis() + 10_000
        val window = activity.window
        // A null display or a rate of 1 Hz or less falls back to 60 Hz, giving a budget of
        // 16,666,666 ns and a janky threshold of 24,999,999 ns.
        val refresh = activity.display?.refreshRate?.takeIf { it > 1f } ?: 60f
        val budgetNs = (1_000_000_000f / refresh).toLong()
        window.addOnFrameMetricsAvailableListener({ _, fm, _ ->
            val dur = fm.getMetric(FrameMetrics.TOTAL_DURATION) // нс
            val bucket =
                when {
                    SystemClock.uptimeMillis() < startEnd -> "start"
                    MotionQuiet.quiet -> MotionQuiet.reason
                    else -> "other"
                }
            // The map is shared by the listener thread and drain callers, so both lock on it.
            synchronized(buckets) {
                val b = buckets.getOrPut(bucket) { Bucket() }
                // worstMs keeps whole milliseconds truncated, so a 33.9 ms frame records 33.
                b.frames++
                if (dur > budgetNs * 3L / 2L) b.janky++
                if (dur > 50_000_000L) b.over50++
                if (dur / 1_000_000 > b.worstMs) b.worstMs = dur / 1_000_000
            }
        }, Handler(thread.looper))
    }

    /** Срез накопленного окна + сброс. null, если кадров не было. */
    fun drain(): String? =
        synchronized(buckets) {
            // With no frames recorded, drain returns null and leaves the map untouched.
            if (buckets.values.sumOf { it.frames } == 0) return@synchronized null
            val sb = StringBuilder("FrameStats\n")
            for ((name, b) in buckets) {
                // The percentage is integer-truncated; for example, 7 janky frames out of 120
                // gives 5%.
                sb.append("$name: frames=${b.frames} janky=${b.janky} (${b.janky * 100 / b.frames.coerceAtLeast(1)}%) over50ms=${b.over50} worst=${b.worstMs}ms\n")
            }
            // Clearing starts a new window, and labels reappear only once frames arrive under
            // them.
            buckets.clear()
            sb.toString()
        }
}
