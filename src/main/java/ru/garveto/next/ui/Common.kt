/*
 * Shared UI helpers for the chat screens: a round avatar composable with a gradient-and-initials
 * placeholder that is the same for the same key, plus Russian-language formatters for times, list
 * stamps, day separators and last-seen text. Avatar takes its placeholder colours from
 * placeholderColorIndex and its letters from initialsOf. It adds the bearer token to the image
 * request only when carriesToken accepts the resolved URL. The time helpers all convert through
 * the device's current zone, so formatLastSeen, dayOf, formatTime and formatDayChip agree on what
 * counts as today.
 */
package ru.garveto.next.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import java.text.DateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.net.URI
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import ru.garveto.next.BuildConfig
import ru.garveto.next.chat.ChatRepository

// Пары цветов (начало, конец) градиента плейсхолдера аватара.
private val placeholderPalette = listOf(
    0xFF656565L to 0xFF3C3C3CL,
    0xFF737373L to 0xFF414141L,
    0xFF666666L to 0xFF3E3E3EL,
    0xFF91536FL to 0xFF58324AL,
    0xFF2F7D7BL to 0xFF494949L,
    0xFF3F765FL to 0xFF284D42L,
    0xFF7C6745L to 0xFF4D3F31L,
    0xFF6A6A6AL to 0xFF424242L,
    0xFF696969L to 0xFF3E3E3EL,
)

// Индекс градиента по 32-битному FNV-1a-хешу ключа: один ключ всегда даёт один градиент.
fun placeholderColorIndex(seed: String): Int {
    var hash = 0x811C9DC5.toInt()
    for (ch in seed) hash = (hash xor ch.code) * 0x01000193
    // The hash is converted to unsigned before the remainder, so the index stays within the
    // palette even when the multiplication overflowed to a negative Int; with nine pairs the
    // result is always 0 to 8.
    return (hash.toUInt().rem(placeholderPalette.size.toUInt())).toInt()
}

// Заголовок авторизации уходит только на собственный сервер чата по HTTPS.
private fun carriesToken(url: String): Boolean {
    // A URL that fails to parse is refused. A port of -1 means the URL names no port, so both that
    // and an explicit 443 pass. A URL with no host fails the host comparison.
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    return "https".equals(uri.scheme, ignoreCase = true) &&
        URI(BuildConfig.API_ORIGIN).host.equals(uri.host, ignoreCase = true) &&
        (uri.port == -1 || uri.port == 443)
}

/** Круглый аватар: загруженное изображение либо цветной плейсхолдер-инициалы. */
@Composable
fun Avatar(
    url: String?,
    title: String,
    token: String?,
    size: Dp,
    // ring = вид для списка чатов: контур вокруг аватара, в онлайне толще и другого цвета.
    // Без ring (шапка чата): мягкая тень, а в онлайне — точка в правом нижнем углу.
    // seed — стабильный ключ палитры; null → берётся title в нижнем регистре.
    online: Boolean = false,
    ring: Boolean = false,
    seed: String? = null,
) {
    // This is used when there is no URL, and also while the image is loading or after it fails, so
    // the slot is never left empty.
    val fallback: @Composable () -> Unit = {
        val key = seed ?: title.lowercase()
        val (g1, g2) = placeholderPalette[placeholderColorIndex(key)]
        // Диагональный градиент + мягкий внутренний блик сверху.
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .drawBehind {
                    val w = this.size.width
                    val h = this.size.height
                    drawRect(
                        brush = Brush.linearGradient(
                            colors = listOf(Color(g1), Color(g2)),
                            start = Offset(w * 0.18f, h * 0.06f),
                            end = Offset(w * 0.82f, h * 0.94f),
                        ),
                    )
                    drawRect(
                        brush = Brush.radialGradient(
                            colors = listOf(Color.White.copy(alpha = 0.14f), Color.White.copy(alpha = 0f)),
                            center = Offset(w * 0.32f, h * 0.22f),
                            radius = w * 0.68f,
                        ),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            // The font scales with the avatar: 128 dp gives 42 sp, and 48 dp gives 15.75 sp.
            Text(
                initialsOf(title),
                color = Color(0xFFF4F8FF),
                fontSize = (size.value * 42f / 128f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }

    val ringMod = if (ring) {
        Modifier.drawBehind {
            // The radius puts the stroke's inner edge 2 dp outside the image. For a 48 dp online
            // avatar the centre line is at 24 + 2 + 1 = 27 dp, so the stroke spans 26 to 28 dp.
            // The outer Box is not clipped, so the ring can draw past its bounds.
            val strokePx = (if (online) 2.dp else 1.dp).toPx()
            drawCircle(
                color = if (online) ListTokens.avatarOutlineOnline else ListTokens.avatarOutline,
                radius = this.size.minDimension / 2 + 2.dp.toPx() + strokePx / 2,
                style = Stroke(width = strokePx),
            )
        }
    } else {
        // Без ring: мягкая тень со сдвигом вниз и тонкий тёмный контур.
        Modifier.drawBehind {
            // The shadow circle is 2 dp larger than the avatar and shifted 4 dp down, so it shows
            // mostly under the lower edge.
            val r = this.size.minDimension / 2
            drawCircle(color = Color(0x6B000000), radius = r + 2.dp.toPx(), center = center.copy(y = center.y + 4.dp.toPx()))
            drawCircle(color = Color(0xDB000000), radius = r + 0.5f.dp.toPx(), style = Stroke(width = 1.dp.toPx()))
        }
    }

    Box(modifier = ringMod.size(size)) {
        if (!url.isNullOrBlank()) {
            val ctx = LocalContext.current
            // Any value starting with "http", which includes https, is taken as absolute. Anything
            // else is treated as a path on the API origin and prefixed with it.
            val resolved = if (url.startsWith("http")) url else "${BuildConfig.API_ORIGIN}$url"
            val req = ImageRequest.Builder(ctx)
                .data(resolved)
                .crossfade(150)
                .apply { if (token != null && carriesToken(resolved)) addHeader("Authorization", "Bearer $token") }
                .build()
            SubcomposeAsyncImage(
                model = req,
                contentDescription = null,
                loading = { fallback() },
                error = { fallback() },
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size).clip(CircleShape),
            )
        } else {
            fallback()
        }

        // Онлайн-точка только вне ring-режима; в ring-режиме онлайн виден по контуру.
        if (online && !ring) {
            // The dot is 28% of the avatar, about 13.4 dp at 48 dp. It sits in the bottom-end
            // corner with a 2 dp border in the background colour.
            Box(
                modifier = Modifier
                    .size(size * 0.28f)
                    .align(Alignment.BottomEnd)
                    .clip(CircleShape)
                    .background(Palette.ok)
                    .border(2.dp, Palette.bg, CircleShape),
            )
        }
    }
}

/** Первые буквы для плейсхолдера. */
fun initialsOf(name: String): String {
    // The name is split on runs of whitespace and hyphens, and each part keeps its first letter or
    // digit. For example, "Анна-Мария Петрова" gives three parts, and only the first two are used,
    // giving "АМ".
    val parts = name.split(Regex("[\\s-]+")).mapNotNull { it.firstOrNull { c -> c.isLetterOrDigit() } }
    return when {
        // This branch is reached when no part has a letter or digit, such as an empty or
        // punctuation-only name.
        parts.isEmpty() -> "U"
        // A single word gives its first two letters or digits, so "john" becomes "JO".
        parts.size == 1 -> name.filter { it.isLetterOrDigit() }.take(2).uppercase().ifEmpty { "U" }
        else -> "${parts[0]}${parts[1]}".uppercase()
    }
}

// ── Время / форматирование ───────────────────────────────────────────────
// Текущий часовой пояс устройства, читается при каждом обращении.
private val zone: ZoneId
    get() = ZoneId.systemDefault()
private val ruLocale: Locale = Locale.forLanguageTag("ru")

/**
 * This is a 24-hour clock in the current zone, for example 09:05.
 */
fun formatTime(at: Instant): String =
    DateTimeFormatter.ofPattern("HH:mm", ruLocale).format(at.atZone(zone))

/** Компактный штамп для списка чатов. */
fun formatListStamp(at: Instant): String {
    // The message day and today are both taken in the same current zone, so the comparison is by
    // local calendar day, not by a 24-hour distance.
    val d = at.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when {
        // Today's stamp uses the device default locale's short time style, while the other
        // branches use fixed Russian patterns.
        d == today -> DateFormat.getTimeInstance(DateFormat.SHORT).format(Date.from(at))
        d.year == today.year -> DateTimeFormatter.ofPattern("dd.MM", ruLocale).format(d)
        else -> DateTimeFormatter.ofPattern("dd.MM.yy", ruLocale).format(d)
    }
}

/** Дата-разделитель ленты: «Сегодня», «Вчера», «5 июня» и т. п. */
fun formatDayChip(day: LocalDate): String {
    val today = LocalDate.now(zone)
    return when {
        day == today -> "Сегодня"
        day == today.minusDays(1) -> "Вчера"
        else -> {
            // The year is left out for dates in the current year and added for any other year,
            // including future ones.
            val pattern = if (day.year == today.year) "d MMMM" else "d MMMM yyyy"
            DateTimeFormatter.ofPattern(pattern, ruLocale).format(day)
        }
    }
}

fun dayOf(at: Instant): LocalDate = at.atZone(zone).toLocalDate()

/** «был(а) в HH:mm», «был(а) вчера в HH:mm» или «был(а) 12 июня» из метки; без метки — «не в сети». */
fun formatLastSeen(iso: String?): String {
    // A null string, one that parseTime returns null for, or the epoch instant all count as having
    // no timestamp and give «не в сети».
    val at = iso?.let { ChatRepository.parseTime(it)?.takeIf { t -> t != Instant.EPOCH } }
        ?: return "не в сети"
    val d = dayOf(at)
    val today = LocalDate.now(zone)
    // Days older than yesterday, and any future day, fall through to formatDayChip; its own today
    // and yesterday checks cannot match there, so the result is always a dated form.
    return when (d) {
        today -> "был(а) в ${formatTime(at)}"
        today.minusDays(1) -> "был(а) вчера в ${formatTime(at)}"
        else -> "был(а) ${formatDayChip(d)}"
    }
}
