/*
 * Holds the theme choice (manual light flag or a light/dark schedule with "HH:mm" times), persists
 * it in the "theme" SharedPreferences and decides whether the light theme applies right now.
 * ThemeClock rereads the stored settings every 30 seconds and writes the result to
 * ThemeState.light. ThemeSection edits the same settings: each change is kept in local state,
 * saved and applied to ThemeState.light at once. ToggleRow and TimeField draw the rows it uses.
 */
package ru.garveto.next.ui

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalTime
import kotlinx.coroutines.delay

/** Тема: белая вручную или по расписанию; время "HH:mm". Хранится в prefs "theme". */
data class ThemeSettings(
    val lightEnabled: Boolean = false,
    val scheduleEnabled: Boolean = false,
    val lightTime: String = "08:00",
    val darkTime: String = "20:00",
) {
    /** По расписанию белая тема идёт с lightTime до darkTime (через полночь, если darkTime раньше). */
    fun isLight(): Boolean {
        // With the schedule off, only the manual flag counts and both times are ignored.
        if (!scheduleEnabled) return lightEnabled
        val now = LocalTime.now()
        // LocalTime.parse needs the "HH:mm" form; a malformed stored string throws here.
        val from = LocalTime.parse(lightTime)
        val to = LocalTime.parse(darkTime)
        // Normal range: 08:00–20:00 at 21:00 gives false. Wrapped range: 22:00–06:00 gives true at
        // 23:00 (now >= from) and at 05:00 (now < to). Equal times take the first branch, which
        // can never be true, so the theme stays dark.
        return if (from <= to) now >= from && now < to else now >= from || now < to
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("theme", Context.MODE_PRIVATE)

        /**
         * Missing keys fall back to the same defaults as the constructor.
         */
        fun load(context: Context): ThemeSettings = prefs(context).let {
            ThemeSettings(
                it.getBoolean("light", false),
                it.getBoolean("schedule", false),
                it.getString("light_time", null) ?: "08:00",
                it.getString("dark_time", null) ?: "20:00",
            )
        }

        fun save(context: Context, s: ThemeSettings) {
            // Key names must match those read in load; apply() writes to disk in the background,
            // but a following load still sees the new values.
            prefs(context).edit().putBoolean("light", s.lightEnabled).putBoolean("schedule", s.scheduleEnabled)
                .putString("light_time", s.lightTime).putString("dark_time", s.darkTime).apply()
        }
    }
}

@Composable
fun ThemeClock() {
    val context = LocalContext.current
    // Re-evaluates the theme schedule every 30 seconds.
    LaunchedEffect(Unit) {
        // Runs for as long as ThemeClock stays in composition. Settings are reloaded on every
        // pass, so edits and schedule boundaries show up within 30 seconds.
        while (true) {
            ThemeState.light = ThemeSettings.load(context).isLight()
            delay(30_000)
        }
    }
}

@Composable
fun ThemeSection() {
    val context = LocalContext.current
    // Loaded once per composition; later values arrive only through update.
    var settings by remember { mutableStateOf(ThemeSettings.load(context)) }
    // Sets ThemeState.light right away, so the change shows without waiting for ThemeClock's next
    // pass.
    fun update(next: ThemeSettings) { settings = next; ThemeSettings.save(context, next); ThemeState.light = next.isLight() }

    SettingsEyebrow("Тема")
    SettingsHeading("Белая тема")
    // Disabled while the schedule is on, because isLight then ignores lightEnabled.
    ToggleRow("Белая тема", "Включить сейчас", settings.lightEnabled, !settings.scheduleEnabled) { update(settings.copy(lightEnabled = it)) }
    ToggleRow("Расписание", "Автоматически менять тему по времени", settings.scheduleEnabled) { update(settings.copy(scheduleEnabled = it)) }
    TimeField("Белая с", "день", settings.lightTime) { update(settings.copy(lightTime = it)) }
    TimeField("Чёрная с", "ночь", settings.darkTime) { update(settings.copy(darkTime = it)) }
}

@Composable
fun ToggleRow(title: String, subtitle: String?, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    // The whole row is clickable and reports the flipped value; when disabled, clicks are ignored
    // and the title is muted.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 62.dp).clip(shape)
            .background(Brush.verticalGradient(listOf(ToggleTokens.top, ToggleTokens.bottom)))
            .border(1.dp, ToggleTokens.edge, shape).clickable(enabled) { onChange(!checked) }.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) Palette.text else Palette.muted, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            if (subtitle != null) Text(subtitle, color = Palette.muted, fontSize = 12.sp)
        }
        SettingsSwitch(checked, enabled, onChange)
    }
}

@Composable
private fun TimeField(label: String, caption: String, time: String, onTimeChange: (String) -> Unit) {
    val context = LocalContext.current
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), color = Palette.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(caption.uppercase(), color = Palette.muted, fontSize = 11.sp)
        }
        Box(
            Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(12.dp))
                .border(1.dp, UiTokens.hairline, RoundedCornerShape(12.dp))
                .clickable {
                    // "08:00" splits into [8, 0]; a part that is not a number throws
                    // NumberFormatException.
                    val parts = time.split(":").map(String::toInt)
                    // The 24-hour picker result is zero-padded, e.g. 7 and 5 become "07:05", which
                    // LocalTime.parse accepts.
                    TimePickerDialog(context, { _, h, m -> onTimeChange("%02d:%02d".format(h, m)) }, parts[0], parts[1], true).show()
                }.padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) { Text(time, color = Palette.text, fontSize = 14.sp, fontFamily = FontFamily.Monospace) }
    }
}
