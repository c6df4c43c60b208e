/*
 * Finds the first link in message text that points outside the API host and shows it as a preview
 * card; tapping the card opens the link in a browser, or for video cards asks the api for a stream
 * path and plays it full screen in an overlay. The card reads preview data from
 * LinkPreviews.cached and starts LinkPreviews.load only when the href is not yet known, drawing
 * nothing until a card exists. A non-null streamPath in the card's state shows LinkVideoViewer,
 * and closing the viewer sets it back to null, which disposes the player. Image and stream paths
 * are appended to BuildConfig.API_ORIGIN, so both are used as paths on the API server.
 */
package ru.garveto.next.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.garveto.next.BuildConfig
import ru.garveto.next.GarvetoApp
import ru.garveto.next.data.ApiException

private val previewLinkRegex = Regex("""(https?://[^\s<>"]+|www\.[^\s<>"]+)""")

/** Первая внешняя ссылка в тексте — для карточки. */
fun firstPreviewLink(text: String): String? {
    for (m in previewLinkRegex.findAll(text)) {
        val raw = m.value.trimEnd('.', ',', ')', '!', '?', ':', ';')
        val url = if (raw.startsWith("http")) raw else "https://$raw"
        // A match whose host cannot be parsed is skipped, and the search continues with the next
        // match.
        val host = runCatching { Uri.parse(url).host }.getOrNull() ?: continue
        // Links to the API's own host are skipped so that only external links get a card; the API
        // host is parsed again for each match.
        if (host != runCatching { Uri.parse(BuildConfig.API_ORIGIN).host }.getOrNull()) return url
    }
    // Reached when the text has no links, or only links to the API host.
    return null
}

/** Карточка превью ссылки. Тап — в браузер (или inline-видео). */
@Composable
fun LinkPreviewCard(href: String, color: Color) {
    // The cast throws if the application context is not a GarvetoApp.
    val api = (LocalContext.current.applicationContext as GarvetoApp).graph.api
    // Load is keyed on href, so it runs again if the card is reused for another link, and only
    // when the cache does not already know that href.
    val (known, card) = LinkPreviews.cached(href)
    LaunchedEffect(href) {
        if (!known) LinkPreviews.load(api, href)
    }
    // Nothing is drawn while there is no card; the state below is created only once a card is
    // present.
    val c = card ?: return

    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var opening by remember { mutableStateOf(false) }
    // Non-null while a stream is resolved; the Boolean is the HLS flag passed to the viewer.
    var streamPath by remember { mutableStateOf<Pair<String, Boolean>?>(null) }  // path, hls

    // runCatching swallows a failed startActivity, for example when no app can handle the link, so
    // the tap then does nothing.
    fun openSite() = runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href))) }

    /** Резолвит нативный поток. */
    fun watch() {
        // Ignores taps while a lookup is running, so only one linkStream request is in flight at a
        // time.
        if (opening) return
        opening = true
        scope.launch {
            try {
                streamPath = api.linkStream(href)
            } catch (e: Exception) {
                // Shows the exception's message, or a fixed fallback text when the message is
                // null.
                Toast.makeText(ctx, (e as? ApiException)?.message ?: e.message
                    ?: "Видео не открылось", Toast.LENGTH_LONG).show()
            } finally {
                // Cleared on both success and failure, so the badge spinner stops and the card
                // accepts taps again.
                opening = false
            }
        }
    }

    // While a path is set the viewer stays composed; its close callback clears the path, which
    // removes the overlay.
    streamPath?.let { (path, hls) ->
        LinkVideoViewer(path, hls, c.title) { streamPath = null }
    }

    Row(
        Modifier
            .padding(top = 8.dp, bottom = 2.dp)
            .widthIn(max = 420.dp)
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(color.copy(alpha = 0.06f))
            .clickable {
                if (c.video) watch()
                else openSite()
            }
    ) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(color.copy(alpha = 0.7f)))
        Column(
            Modifier.padding(start = 7.dp, top = 6.dp, end = 8.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The image sits in a 16:9 box capped at 236 dp high, cropped to fill it.
            if (c.imageUrl.isNotBlank()) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9).heightIn(max = 236.dp)
                        .clip(RoundedCornerShape(9.dp)).background(Palette.panel2),
                    contentAlignment = Alignment.Center
                ) {
                    AsyncImage(model = BuildConfig.API_ORIGIN + c.imageUrl, contentDescription = null,
                        modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    // On video cards the play badge is centred over the image; without an image it
                    // goes after the text instead.
                    if (c.video) PlayBadge(opening)
                }
            }
            if (c.site.isNotBlank())
                Text(c.site, color = color.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold)
            if (c.title.isNotBlank())
                Text(c.title, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                    lineHeight = 19.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (c.description.isNotBlank())
                Text(c.description, color = color.copy(alpha = 0.78f), fontSize = 13.8.sp,
                    lineHeight = 18.6.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            if (c.video && c.imageUrl.isBlank()) PlayBadge(opening)
        }
    }
}

@Composable
private fun PlayBadge(loading: Boolean) {
    Box(
        Modifier.size(52.dp).clip(CircleShape).background(Palette.panel).border(1.dp, Palette.border, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the play sign while the stream is being resolved.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Palette.text, strokeWidth = 2.dp)
        else Text("▶", color = Palette.text, fontSize = 16.sp)
    }
}

/** Полноэкранный плеер в оверлее. hls — HlsMediaSource, иначе Progressive. */
@Composable
private fun LinkVideoViewer(streamPath: String, hls: Boolean, title: String, onClose: () -> Unit) {
    OverlayHost.Show {
        // System back closes the player instead of leaving the screen.
        BackHandler(onBack = onClose)
        val ctx = LocalContext.current
        // The player is built once per viewer: HLS or progressive source over the same HTTP data
        // source factory, then prepared and started at once.
        val player = remember {
            val factory = DefaultHttpDataSource.Factory()
            val item = MediaItem.fromUri(BuildConfig.API_ORIGIN + streamPath)
            val source = if (hls) {
                HlsMediaSource.Factory(factory).createMediaSource(item)
            } else {
                ProgressiveMediaSource.Factory(factory).createMediaSource(item)
            }
            ExoPlayer.Builder(ctx).build().apply {
                setMediaSource(source)
                prepare()
                play()
            }
        }
        // Releases the player when the viewer leaves composition, e.g. after onClose clears
        // streamPath.
        DisposableEffect(Unit) { onDispose { player.release() } }
        // Клик по фону поглощается и не проходит под оверлей
        val noClick = remember { MutableInteractionSource() }
        // System bar insets keep the title row and the player controls clear of the status and
        // navigation bars.
        Box(Modifier.fillMaxSize().background(Color.Black)
            .clickable(indication = null, interactionSource = noClick) {}
            .windowInsetsPadding(WindowInsets.systemBars),
            contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = {
                    PlayerView(it).apply {
                        // The player is attached once, when the view is created; the built-in
                        // controller handles seeking and pausing.
                        this.player = player
                        useController = true
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = Color.White, fontSize = 14.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(start = 8.dp))
                // The close button uses the same callback as system back.
                Box(Modifier.size(44.dp).clip(CircleShape).clickable(onClick = onClose),
                    contentAlignment = Alignment.Center) {
                    Text("✕", color = Color.White, fontSize = 20.sp)
                }
            }
        }
    }
}
