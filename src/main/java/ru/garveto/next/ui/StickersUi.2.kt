package ru.garveto.next.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.media.StickerMeta

@Composable
private fun VideoStickerFrames(
    graph: AppGraph,
    file: String,
    width: Dp,
    height: Dp,
    placeholder: @Composable () -> Unit
) {
    val density = LocalDensity.current
    // Размер буферов в пикселях: от 1 до 512 по каждой стороне
    val pxW = with(density) { width.roundToPx() }.coerceIn(1, 512)
    val pxH = with(density) { height.roundToPx() }.coerceIn(1, 512)
    var image by remember { mutableStateOf<ImageBitmap?>(null) }
    var frameTick by remember { mutableStateOf(0) }
    // Changing the file or pixel size cancels the running render and allocates new buffers. A null
    // clip leaves the last image, or the placeholder, in place.
    LaunchedEffect(file, pxW, pxH) {
        val clip = WebmCache.clip(graph, file) ?: return@LaunchedEffect
        // Три буфера под кадры, каждый со своей обёрткой ImageBitmap
        val bmp = Array(3) { Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888) }
        val img = bmp.map { it.asImageBitmap() }
        // Кадры рендерятся на Default; готовый кадр и тик отдаются в состояние
        withContext(Dispatchers.Default) {
            renderVideoStickerFrames(clip, bmp, img, { v -> image = v }, { frameTick++ })
        }
    }
    if (image == null) placeholder()
    image?.let { img ->
        Canvas(Modifier.fillMaxSize()) {
            val tick = frameTick // чтение в draw → перерисовка на каждый тик
            drawImage(
                img,
                dstSize = IntSize(size.width.toInt(), size.height.toInt())
            )
        }
    }
}

@Composable
fun StickerPanel(
    graph: AppGraph,
    visible: Boolean,
    onDismiss: () -> Unit,
    onPick: (StickerMeta) -> Unit
) {
    // Панель занимает 46% высоты экрана
    val panelHeight = (LocalConfiguration.current.screenHeightDp * 0.46f).dp
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(220), Alignment.Top),
        exit = shrinkVertically(tween(180), Alignment.Top)
    ) {
        BackHandler(onBack = onDismiss)
        Column(
            Modifier
                .fillMaxWidth()
                .background(Palette.panel)
                .drawBehind {
                    // Верхняя граница панели
                    drawLine(Palette.border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx())
                }
                .navigationBarsPadding()
                .height(panelHeight)
        ) {
            PanelBody(graph, onDismiss, onPick)
        }
    }
}
