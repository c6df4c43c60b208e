package ru.garveto.next.media

import android.content.Context
import java.io.File

/**
 * The media-cache settings: how long files are kept and the size ceiling.
 *
 * A cap of `0` means "auto": the budget is a quarter of the cache volume's usable
 * space plus what the cache already holds, capped at 5 GB. An explicit `n` caps
 * the budget at `n` bytes (but never beyond 80% of that space); `-1` uses 80% of
 * that space. No budget ever drops below 256 MB.
 */

data class CachePrefs(
    /** Days a file stays in-rotation before it's swept from disk; `0` = forever. */
    val keepDays: Int = 0,
    /** Size ceiling in bytes; `0` = auto heuristic; `-1` = unlimited. */
    val capBytes: Long = 0L,
) {
    companion object {
        /**
         * Renaming this file name leaves the stored settings behind, and load() then returns
         * defaults.
         */
        private const val FILE = "media_cache"

        /** Floor for every budget, and ceiling for the auto heuristic. */
        private const val MIN_BUDGET = 256L * 1024 * 1024          // 256 MB
        private const val MAX_BUDGET = 5L * 1024 * 1024 * 1024      // 5 GB

        /** The eviction-window ladder: 0 = forever, else days. */
        val KEEP_OPTIONS: List<Int> = listOf(0, 30, 7)

        /** The stepped capacity ladder the picker offers. */
        val CAP_OPTIONS: List<Long> = listOf(
            0L, 1L * 1024 * 1024 * 1024, 5L * 1024 * 1024 * 1024, 20L * 1024 * 1024 * 1024, -1L,
        )

        /**
         * Reads the stored prefs. A value outside the offered ladders falls back to
         * the default rather than a crash, so a hand-edited or older file still
         * decodes sanely.
         */
        fun load(context: Context): CachePrefs {
            val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // These keys must match the ones written in save().
            val keep = prefs.getInt("keepDays", 0)
            val cap = prefs.getLong("capBytes", 0L)
            return CachePrefs(
                keepDays = if (keep in KEEP_OPTIONS) keep else 0,
                capBytes = if (cap in CAP_OPTIONS) cap else 0L,
            )
        }

        fun save(context: Context, prefs: CachePrefs) {
            // apply() updates the in-memory prefs at once and writes to disk in the background, so
            // a following load() already sees the new values.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putInt("keepDays", prefs.keepDays)
                .putLong("capBytes", prefs.capBytes)
                .apply()
        }

        /**
         * The resolved byte ceiling, given the raw pref and the cache directory's
         * volume. Derived at every call, so a pref change re-sizes on the next
         * eviction pass with no stored number to keep coherent.
         */
        fun budgetBytes(cap: Long, dir: File): Long {
            // Free space plus what the cache already holds.
            val usable = dir.usableSpace + (dir.listFiles() ?: emptyArray()).sumOf { it.length() }
            // Example: 10 GB free plus 2 GB cached gives 12 GB. Auto yields min(5 GB, 3 GB) = 3
            // GB, and a 20 GB cap yields 9.6 GB.
            val ceil = when {
                cap == -1L -> usable * 8 / 10
                cap > 0L -> minOf(cap, usable * 8 / 10)
                else -> minOf(MAX_BUDGET, usable / 4)
            }
            // The floor overrides every clamp. With 300 MB in total, every cap resolves to 256 MB,
            // which is above the 80% limit.
            return maxOf(MIN_BUDGET, ceil)
        }
    }
}
