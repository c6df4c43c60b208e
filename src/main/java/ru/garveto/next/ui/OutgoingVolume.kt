/*
 * Reads and writes one float per sound id in the private "soundpad" preferences, stored under
 * "out:" plus the id.
 */
package ru.garveto.next.ui

import android.content.Context

// Outgoing playback volume per sound id.
internal object OutgoingVolume {
    /**
     * Ids never set return 1f.
     */
    fun get(context: Context, id: String): Float =
        context.getSharedPreferences("soundpad", Context.MODE_PRIVATE)
            .getFloat("out:$id", 1f)

    fun set(context: Context, id: String, v: Float) {
        context.getSharedPreferences("soundpad", Context.MODE_PRIVATE)
            .edit().putFloat("out:$id", v).apply()
    }
}
