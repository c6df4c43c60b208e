package ru.garveto.next.media

import android.os.SystemClock

/**
 * A short blackout window that callers can request; while it lasts, [quiet] is true.
 *
 * A single end time, not a counter: every caller computes its own absolute end
 * time and the window ends at the `max` of those, so an older caller's end can
 * never shorten a newer caller's.
 */
object MotionQuiet {
    // Read and written from different threads, hence volatile.
    @Volatile var until: Long = 0L

    /** The caller that last requested a hush. */
    @Volatile var reason: String = "other"

    /** Starts or extends the blackout for [ms] from now; [why] names the caller. */
    fun hush(ms: Long, why: String) {
        // This is overwritten even when the call does not extend the window. It names the latest
        // caller, not the one whose end time governs.
        reason = why
        until = maxOf(until, SystemClock.uptimeMillis() + ms)
    }

    /** True while inside an active hush(). */
    val quiet: Boolean get() = SystemClock.uptimeMillis() < until
}
