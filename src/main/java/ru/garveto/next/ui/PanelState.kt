package ru.garveto.next.ui

import android.content.Context

// Collapsible settings-panel open/closed state, persisted in SharedPreferences.
// Each caller passes its panel's own default.
internal object PanelState {
    /**
     * A dedicated file keeps panel keys apart from other preference stores.
     */
    private const val FILE = "settings_panels"
    fun open(context: Context, key: String, default: Boolean): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, default)

    /**
     * apply() writes to disk in the background, but reads see the new value at once.
     */
    fun set(context: Context, key: String, open: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putBoolean(key, open).apply()
    }
}
