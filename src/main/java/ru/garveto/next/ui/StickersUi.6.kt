package ru.garveto.next.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.comparisons.minOf
import ru.garveto.next.media.StickerMeta

/** Квадратная кнопка панели; описание уходит в семантику для доступности. */
@Composable private fun BarButton(
    description: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Clip precedes clickable so the press ripple keeps the rounded corners. Padding comes after,
    // so the whole 36dp stays tappable.
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(3.dp)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Стикер в сетке: по центру ячейки, пропорции сохранены. */
@Composable private fun StickerCell(sticker: StickerMeta, onClick: () -> Unit) {
    // BoxWithConstraints exposes the square cell's inner size, which the sticker width is fitted
    // to.
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(3.dp)
            .semantics { contentDescription = sticker.emoji.ifBlank { "Стикер" } },
        contentAlignment = Alignment.Center,
    ) {
        val ratio = sticker.width.toFloat() / sticker.height
        // Fit inside the square. A 512×256 sticker in a 100dp cell gets 100dp. A 256×512 one gets
        // 50dp, so its height fits.
        val w = minOf(maxWidth, maxHeight * ratio)
        StickerView(sticker, w, allowAnimated = true, allowVideo = true)
    }
}
