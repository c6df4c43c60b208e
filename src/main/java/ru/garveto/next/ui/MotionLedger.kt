package ru.garveto.next.ui

import android.os.SystemClock
import ru.garveto.next.chat.ChatItem
import java.time.Instant

// Records which rows entered after the chat mounted.
//
// Rows older than the newest row already observed are history discovered late
// and do not receive entrance motion.
internal class MotionLedger {
    val startedAt = HashMap<String, Long>()
    val seen = HashSet<String>()
    var newest: Instant = Instant.EPOCH
    var initialized = false

    fun update(items: List<ChatItem>, nearBottom: Boolean) {
        val now = SystemClock.uptimeMillis()
        items.forEach { item ->
            val entranceKey = motionKey(item)
            // Each key is handled once, so a row animates at most once even when the same list
            // arrives again.
            if (entranceKey in seen) return@forEach
            seen += entranceKey
            // The first non-empty update only marks rows seen. Later, only rows no older than
            // newest get a start time, and only if mine or nearBottom.
            if (initialized && item.createdAt >= newest && (item.mine || nearBottom)) {
                startedAt[entranceKey] = now
            }
        }
        // newest only moves forward. An empty list leaves it and initialized unchanged.
        items.maxOfOrNull { it.createdAt }?.let { if (it > newest) newest = it }
        if (items.isNotEmpty()) initialized = true
    }

    fun elapsed(k: String): Long? {
        val started = startedAt[k] ?: return null
        val value = SystemClock.uptimeMillis() - started
        // Returns null once 850 ms have passed, which ends the entrance.
        return value.takeIf { it < Motion.ENTRANCE_MS }
    }
}

/** One key for a row over its send and its echo from the server. */
internal fun motionKey(item: ChatItem): String = item.clientMessageId ?: item.key
