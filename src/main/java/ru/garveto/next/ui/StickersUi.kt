package ru.garveto.next.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition

import kotlinx.coroutines.launch

import ru.garveto.next.AppGraph
import ru.garveto.next.BuildConfig
import ru.garveto.next.GarvetoApp
import ru.garveto.next.media.StickerMeta

@Composable
fun StickerView(
    sticker: StickerMeta,
    size: Dp,
    animate: Boolean = true,
    cropFirstFrame: Boolean = false,
) {
    val context = LocalContext.current
    // Requires the application context to be GarvetoApp; any other application class throws
    // ClassCastException here.
    val graph = (context.applicationContext as GarvetoApp).graph
    // Height keeps the sticker's aspect ratio, so size 100dp with width 512 and height 256 gives
    // 50dp.
    val height = size * (sticker.height.toFloat() / sticker.width.toFloat())
    val modifier = Modifier
        .size(size, height)
    when (sticker.format) {
        "tgs" -> {
            // Keyed on sticker.id, so loading restarts when the sticker changes; json stays null
            // until TgsCache returns.
            val json by produceState<String?>(initialValue = null, sticker.id) {
                value = TgsCache.json(graph, sticker)
            }
            val sourceJson = json
            if (sourceJson != null) {
                val composition by rememberLottieComposition(
                    spec = LottieCompositionSpec.JsonString(sourceJson),
                    cacheKey = "tgs:${sticker.id}",
                )
                LottieAnimation(
                    composition = composition,
                    modifier = modifier,
                    iterations = if (animate) Int.MAX_VALUE else 1,
                    isPlaying = animate,
                )
            } else {
                // Плашка-заглушка той же рамки, пока JSON не загружен.
                Box(modifier)
            }
        }
        "webm" -> {
            Box(modifier) {
                // Постер: статичный вид без анимации и содержимое, передаваемое в покадровый вывод.
                val poster: @Composable () -> Unit = {
                    val posterRequest = ImageRequest.Builder(LocalContext.current)
                        .data("${BuildConfig.API_ORIGIN}${sticker.path("poster")}")
                        .build()
                    AsyncImage(
                        model = posterRequest,
                        contentDescription = sticker.emoji.ifBlank { "Стикер" },
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
                if (animate) {
                    // With cropFirstFrame, the "small" variant path is used instead of the default
                    // path.
                    val videoRef = if (cropFirstFrame) sticker.path("small") else sticker.path()
                    VideoStickerFrames(graph, videoRef, size, height, poster)
                } else {
                    poster()
                }
            }
        }
        else -> { // webp и любые другие растры
            val data = if (cropFirstFrame) sticker.path("small") else sticker.path()
            val request = ImageRequest.Builder(context)
                .data("${BuildConfig.API_ORIGIN}$data")
                .crossfade(120)
                .build()
            AsyncImage(
                model = request,
                contentDescription = sticker.emoji.ifBlank { "Стикер" },
                modifier = modifier,
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Fire-and-forget on the graph scope, only to warm the caches; results are discarded and raster
 * formats are not prefetched.
 */
fun prefetchSticker(graph: AppGraph, sticker: StickerMeta) {
    graph.scope.launch {
        when (sticker.format) {
            "tgs" -> TgsCache.json(graph, sticker)
            "webm" -> WebmCache.clip(graph, sticker.path())
            else -> Unit
        }
    }
}
