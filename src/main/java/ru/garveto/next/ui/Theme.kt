/*
 * Holds the light/dark switch as Compose state and derives all themed colors from it. themed picks
 * one of two colors on every read, and the token objects expose getters rather than stored values,
 * so a change to ThemeState.light reaches them on their next read. GarvetoTheme builds a Material
 * light or dark scheme from Palette colors. PresenceAlertsPref stores one on/off setting in
 * private "settings" preferences, defaulting to on.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** Текущая тема; её пишут ThemeClock и ThemeSection, читают токены через [themed]. */
object ThemeState {
    /**
     * Backed by mutableStateOf, so any composable that reads it, directly or through themed,
     * recomposes when it changes.
     */
    var light by mutableStateOf(false)
}

/** Цвет из пары (тёмная, светлая) по текущей теме. */
fun themed(dark: Color, light: Color): Color = if (ThemeState.light) light else dark

@Composable
fun GarvetoTheme(content: @Composable () -> Unit) {
    // The Palette colors are read during composition, so they follow the same flag that selects
    // the light or dark scheme.
    val scheme = if (ThemeState.light) {
        lightColorScheme(background = Palette.bg, surface = Palette.panel, onBackground = Palette.text, onSurface = Palette.text)
    } else {
        darkColorScheme(background = Palette.bg, surface = Palette.panel, onBackground = Palette.text, onSurface = Palette.text)
    }
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Общие поверхности: поля, тонкие линии, заглушки медиа, голосовые. */
object UiTokens {
    /**
     * get() recomputes on each access; a plain val would keep the color chosen at first access and
     * never follow a theme change.
     */
    val fieldText get() = themed(Color(0xFFF1F1F2), Color(0xFF171A21))
    val hairline get() = themed(Color(0x1FFFFFFF), Color(0xFFD5DAE5))
    val hairlineStrong get() = themed(Color(0x33FFFFFF), Color(0xFFC4C4C4))
    val mediaPlaceholder get() = themed(Color(0xFF1B1B1E), Color(0xFFEEEEF0))
    val voiceTime get() = themed(Color(0xFFA2A2A8), Color(0xFF545454))
    val voiceWrap get() = themed(Color(0x14FFFFFF), Color(0xFFF1F4F9))
}

object TrimTokens {
    val card get() = themed(Color(0xFF141416), Color(0xFFFFFFFF))
    val edge get() = themed(Color(0x33FFFFFF), Color(0xFFC4C4C4))
    val fieldEdge get() = themed(Color(0x1FFFFFFF), Color(0xFFD5DAE5))
}

object ToggleTokens {
    val top get() = themed(Color(0xFF1B1B1E), Color(0xFFFFFFFF))
    val bottom get() = themed(Color(0xFF111113), Color(0xFFF1F4F9))
    val edge get() = themed(Color(0x1FFFFFFF), Color(0xFFD5DAE5))
}

/** Тосты «… сейчас в сети»: включены, пока пользователь их не выключил. */
object PresenceAlertsPref {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean("presence_alerts", true)
    /**
     * apply writes to disk asynchronously, but enabled sees the new value at once through the
     * in-memory preferences.
     */
    fun set(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("presence_alerts", on).apply()
}
