/*
 * Renders stickers and the two screens that list them: a sliding sticker panel and a modal preview
 * of one set. StickerView picks a renderer by sticker format: Lottie JSON from TgsCache for "tgs",
 * frames from WebmCache for "webm", and a Coil request against BuildConfig.API_ORIGIN for anything
 * else. prefetchSticker warms the same caches off screen. StickerPanel hosts PanelBody, which
 * holds the panel state (loaded sets, error text, search query, add-row fields) and feeds one flat
 * LazyVerticalGrid built by stickersGridContent. The tab bar scrolls that grid through an index
 * map that PanelBody computes, so that map and the grid's item order must change together.
 */
package ru.garveto.next.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.BuildConfig
import ru.garveto.next.GarvetoApp
import ru.garveto.next.data.ApiException
import ru.garveto.next.media.CreateStickerSetIn
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.media.StickerSetOut

/**
 * size is the drawn width and the height follows the sticker's aspect ratio. cropFirstFrame asks
 * for the "small" variant of the file for webm and raster formats and does not affect tgs.
 */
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
    // Keeps the source aspect ratio: a 512×256 sticker drawn at 30.dp gets 30 × (256 / 512) =
    // 15.dp of height.
    val height = size * (sticker.height.toFloat() / sticker.width.toFloat())
    val modifier = Modifier
        .size(size, height)
    when (sticker.format) {
        "tgs" -> {
            // Keyed on sticker.id, so the JSON is fetched again only when a different sticker
            // takes this slot. Until TgsCache.json yields a value, json stays null and the empty
            // box below holds the space.
            val json by produceState<String?>(initialValue = null, sticker.id) {
                value = TgsCache.json(graph, sticker)
            }
            val sourceJson = json
            if (sourceJson != null) {
                // cacheKey ties the parsed composition to the sticker id, so the same sticker
                // shown in several places can reuse one parse.
                val composition by rememberLottieComposition(
                    spec = LottieCompositionSpec.JsonString(sourceJson),
                    cacheKey = "tgs:${sticker.id}",
                )
                // With animate the animation repeats Int.MAX_VALUE times. Without it, it is
                // limited to one iteration and not played.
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
                // Animated webm goes through VideoStickerFrames, which shows poster until its
                // first frame is published. A still webm only ever shows the poster image.
                if (animate) {
                    // Same variant choice as the raster branch: cropFirstFrame takes the "small"
                    // file, otherwise the default path.
                    val videoRef = if (cropFirstFrame) sticker.path("small") else sticker.path()
                    VideoStickerFrames(graph, videoRef, size, height, poster)
                } else {
                    poster()
                }
            }
        }
        else -> { // webp и любые другие растры
            // Raster stickers load through Coil from API_ORIGIN plus the sticker path, with a 120
            // ms crossfade when the image arrives.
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
 * Fire-and-forget warm-up on the app-wide graph.scope, so it can outlive the calling screen, and
 * the returned value is discarded. The webm branch uses the default path(), the same file
 * VideoStickerFrames opens when cropFirstFrame is false. Raster formats are not prefetched here.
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

/**
 * Allocates three bitmaps sized to the sticker box and hands them, with their ImageBitmap wrappers
 * and the clip, to playVideoFrames. It then draws whatever ImageBitmap that loop puts into image,
 * and shows placeholder until then.
 */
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
    // image and frameTick are written by the frame loop and read in composition and drawing. They
    // are remembered without keys, so they persist when the effect below restarts.
    val image = remember { mutableStateOf<ImageBitmap?>(null) }
    val frameTick = remember { mutableStateOf(0) }
    // Restarts, cancelling the previous run, whenever the file or the pixel size changes, because
    // the buffers must match the new size. A null clip from WebmCache ends the effect early and
    // leaves the placeholder on screen.
    LaunchedEffect(file, pxW, pxH) {
        val clip = WebmCache.clip(graph, file) ?: return@LaunchedEffect
        // Три буфера под кадры, каждый со своей обёрткой ImageBitmap
        val bmp = Array(3) { Bitmap.createBitmap(pxW, pxH, Bitmap.Config.ARGB_8888) }
        val img = bmp.map { it.asImageBitmap() }
        // Кадры рендерятся на Default; готовый кадр и тик отдаются в состояние
        withContext(Dispatchers.Default) {
            playVideoFrames(clip, bmp, img, image, frameTick)
        }
    }
    // The placeholder is composed only while nothing has been published. Once image is set, only
    // the Canvas below is shown.
    if (image.value == null) placeholder()
    image.value?.let { img ->
        Canvas(Modifier.fillMaxSize()) {
            val tick = frameTick.value // чтение в draw → перерисовка на каждый тик
            // The frame is scaled to the whole Canvas, whose size comes from the enclosing sticker
            // box rather than from the buffer's pixel size.
            drawImage(
                img,
                dstSize = IntSize(size.width.toInt(), size.height.toInt())
            )
        }
    }
}

/**
 * Expands the panel from its top edge (220 ms in, 180 ms out). The system back gesture closes it
 * through onDismiss.
 */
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
        // Registered inside the animated content, so back is intercepted only while the panel
        // content is in composition.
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

/**
 * All panel state is remembered here and lives only while the panel content stays composed. When
 * AnimatedVisibility removes the content after its exit, the next opening starts from scratch and
 * reloads the sets and recents.
 */
@Composable
private fun ColumnScope.PanelBody(graph: AppGraph, onClose: () -> Unit, onPick: (StickerMeta) -> Unit) {
    val context = LocalContext.current
    val loop = rememberCoroutineScope()
    val sets = remember { mutableStateOf<List<StickerSetOut>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Read once when the panel content is first composed and kept for its lifetime.
    val recent = remember { RecentStickers.load(context) }
    val query = remember { mutableStateOf("") }
    val addOpen = remember { mutableStateOf(false) }
    val link = remember { mutableStateOf("") }
    val packTitle = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val gridState = rememberLazyGridState()

    // Runs once per panel opening. panelBodyReload polls while any set is importing, so this
    // coroutine can stay alive until imports finish or the panel leaves composition.
    LaunchedEffect(Unit) { panelBodyReload(this@PanelBody, graph, sets, error) }

    // поле поиска и кнопка закрытия панели
    Row(
        Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PanelField(query.value, { query.value = it }, "Поиск", Modifier.weight(1f))
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                .clickable(onClick = onClose)
                .semantics { contentDescription = "Закрыть стикеры" },
            contentAlignment = Alignment.Center,
        ) { Text("×", color = Palette.text, fontSize = 20.sp) }
    }

    // Matching is case-insensitive on the query side only. The needle is trimmed and lowercased
    // and set titles are lowercased, but emojis are compared as stored.
    val needle = query.value.trim().lowercase()
    val recentShown = recent.filter { fits(needle, it) }
    // With a non-empty needle, a set whose title contains it keeps all its stickers; otherwise
    // only stickers whose emoji contains it remain. A ready set left with no stickers is dropped,
    // while non-ready sets stay so their status row is seen. Example: needle "cat" keeps every
    // sticker of a set titled "Cats".
    val visible = (sets.value ?: emptyList()).mapNotNull { s ->
        val list = if (needle.isNotEmpty() && !s.title.lowercase().contains(needle)) {
            s.stickers.filter { fits(needle, it) }
        } else s.stickers
        if (needle.isNotEmpty() && list.isEmpty() && s.status == "ready") null else s to list
    }

    // позиция заголовка каждого раздела в общей сетке — к ней прыгает таб-бар
    val offsets = remember(recentShown, visible) {
        // Each value is a flat grid index, so the counts must follow the order of items that
        // stickersGridContent emits: a header first, then the stickers.
        val m = HashMap<String, Int>()
        // Example: 3 recents and one importing set with 5 stickers give recent → 0 and the set → 0
        // + 1 header + 3 stickers = 4. Its status row, header and stickers then occupy indices 4
        // to 10.
        var pos = 0
        if (recentShown.isNotEmpty()) { m["recent"] = pos; pos += 1 + recentShown.size }
        for ((s, list) in visible) {
            m[s.id] = pos
            pos += (if (s.status != "ready") 1 else 0) + 1 + list.size
        }
        m
    }

    // Four fixed columns. The grid content is rebuilt on each recomposition from the filtered
    // lists above.
    LazyVerticalGrid(
        GridCells.Fixed(4), Modifier.weight(1f).fillMaxWidth(), state = gridState,
        contentPadding = PaddingValues(8.dp, 0.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        content = StickersGridContent(
            recentShown, visible, recent, context, onPick,
            loop, graph, this@PanelBody, sets, error,
        ),
    )

    // The add area holds two independent rows: importing a set by link and creating an empty set
    // by title.
    if (addOpen.value) {
        Row(
            Modifier.fillMaxWidth()
                .drawBehind { drawLine(Palette.border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx()) }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PanelField(
                link.value,
                { link.value = it }, "Ссылка t.me/addstickers/…", Modifier.weight(1f),
            )
            Box(
                Modifier.height(38.dp).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                    .clickable(onClick = StickersAction(
                        loop, link, graph, addOpen, this@PanelBody, sets, error,
                    ))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Добавить", color = Palette.text, fontSize = 13.sp) }
        }
        // Новый пустой набор со своим названием — в той же строке добавления.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp).padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            PanelField(packTitle.value, { packTitle.value = it }, "Название набора", Modifier.weight(1f))
            Box(
                Modifier.height(38.dp).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                    .clickable(enabled = !creating.value) {
                        // Empty or whitespace-only titles do nothing, and the title is trimmed
                        // before it is sent.
                        val title = packTitle.value.trim()
                        if (title.isEmpty()) return@clickable
                        // creating disables the button for the whole coroutine. On success this
                        // includes the reload and any polling it does while sets are importing. A
                        // failure only sets the error text and keeps the typed title.
                        loop.launch {
                            creating.value = true
                            runCatching { graph.api.createStickerSet(CreateStickerSetIn(title = title)) }
                                .onSuccess { packTitle.value = ""; panelBodyReload(this@PanelBody, graph, sets, error) }
                                .onFailure { error.value = "Не удалось создать набор" }
                            creating.value = false
                        }
                    }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) { Text("Создать", color = Palette.text, fontSize = 13.sp) }
        }
    }

    // таб-бар: «Недавние», иконка каждого набора — первый стикер (или первые две
    // буквы названия, если стикеров нет), в конце — кнопка добавления набора по
    // ссылке. Нажатие прокручивает сетку выше к заголовку раздела.
    Row(
        Modifier.fillMaxWidth()
            .drawBehind { drawLine(Palette.border, Offset.Zero, Offset(size.width, 0f), 1.dp.toPx()) }
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The recent tab appears only when at least one recent sticker matches the search.
        if (recentShown.isNotEmpty()) {
            BarButton("Недавние", { jump(offsets, loop, gridState, "recent") }) {
                Icon(Icons.Filled.Schedule, contentDescription = null, tint = Palette.text, modifier = Modifier.size(20.dp))
            }
        }
        // Tabs iterate over all loaded sets, not the filtered ones. A tab for a set hidden by the
        // search therefore has no entry in offsets, and tapping it does not scroll.
        for (s in sets.value ?: emptyList()) {
            val thumb = s.stickers.firstOrNull()
            BarButton(s.title, { jump(offsets, loop, gridState, s.id) }) {
                // Static thumbnail of the cropped variant at 30.dp, which is what remains of the
                // 36.dp button after 3.dp padding on each side.
                if (thumb != null) StickerView(thumb, 30.dp, false, true)
                else Text(s.title.take(2), color = Palette.text, fontSize = 13.sp)
            }
        }
        // Toggles the link and create rows shown above the tab bar.
        BarButton("Добавить набор по ссылке", { addOpen.value = !addOpen.value }) {
            Icon(Icons.Filled.Add, contentDescription = null, tint = Palette.text, modifier = Modifier.size(20.dp))
        }
    }
}

/**
 * Loads the user's sets into [sets]. Polls every 3 s while any set is "importing". A failed fetch
 * keeps the previous sets, so polling goes on only if an earlier result had an importing set. The
 * loop ends with the caller's scope.
 */
internal suspend fun panelBodyReload(
    col: ColumnScope, graph: AppGraph, sets: MutableState<List<StickerSetOut>?>, error: MutableState<String?>,
) {
    while (true) {
        // A successful fetch also clears any earlier error text. If the very first fetch fails,
        // sets is still null, orEmpty finds no importing set, and the loop stops without a retry.
        runCatching { graph.api.stickerSets() }
            .onSuccess { sets.value = it; error.value = null }
            .onFailure { error.value = "Не удалось загрузить наборы" }
        if (sets.value.orEmpty().none { it.status == "importing" }) break
        delay(3000) // импорт в фоне — обновляемся, пока не готов
    }
}

internal fun panelBodySetError(error: MutableState<String?>, value: String?) { error.value = value }
internal fun panelBodySetLink(link: MutableState<String>, value: String) { link.value = value }
internal fun panelBodySetImportOpen(open: MutableState<Boolean>, value: Boolean) { open.value = value }

/** Выбранный стикер запоминается в недавних. */
internal fun panelBodyPick(ctx: Context, onPick: (StickerMeta) -> Unit, meta: StickerMeta) {
    RecentStickers.remember(ctx, meta)
    onPick(meta)
}

/** Кнопка «Добавить» строки ссылки: импорт набора в фоне панели. */
internal fun stickersAction(
    scope: CoroutineScope, link: MutableState<String>, graph: AppGraph, addOpen: MutableState<Boolean>,
    col: ColumnScope, sets: MutableState<List<StickerSetOut>?>, error: MutableState<String?>,
) {
    // Passes both the link text as it is when the coroutine starts and the link state itself, so
    // panelBodyImport can read the value and also change the field.
    scope.launch { panelBodyImport(col, graph, link.value, link, addOpen, sets, error) }
}

// Пустой запрос подходит всем; иначе ищем его в эмодзи стикера.
private fun fits(needle: String, st: StickerMeta) = needle.isEmpty() || st.emoji.contains(needle)

// Прокрутка сетки к разделу; раздел, которого нет в сетке, не прокручивает.
private fun jump(offsets: Map<String, Int>, scope: CoroutineScope, grid: LazyGridState, key: String) {
    // Keys are "recent" or a set id, as written into offsets by PanelBody.
    val idx = offsets[key] ?: return
    // Scrolls with animation so that the section's first row comes to the start of the viewport;
    // for a non-ready set, that row is its status row.
    scope.launch { grid.animateScrollToItem(idx) }
}

/**
 * The panel grid: "Недавние" with its stickers, then per set its status row when not ready, its
 * header with the remove button and its stickers; the offsets in [PanelBody] count in this order.
 * A hint row ends the grid when there is nothing to show or loading failed.
 */
internal fun stickersGridContent(
    recentShown: List<StickerMeta>,
    visible: List<Pair<StickerSetOut, List<StickerMeta>>>,
    recent: List<StickerMeta>,
    ctx: Context,
    onPick: (StickerMeta) -> Unit,
    scope: CoroutineScope,
    graph: AppGraph,
    col: ColumnScope,
    sets: MutableState<List<StickerSetOut>?>,
    error: MutableState<String?>,
    grid: LazyGridScope,
): Unit = with(grid) {
    // One full-width span shared by headers, status rows and hints, so each takes a whole line of
    // the four-column grid.
    val full: LazyGridItemSpanScope.() -> GridItemSpan = { GridItemSpan(maxLineSpan) }
    if (recentShown.isNotEmpty()) {
        item(key = "h:recent", span = full) { SectionHead("Недавние", null) }
        // Recent keys are "r" plus the id and set keys are set id plus sticker id. The same
        // sticker can therefore appear in Recent and in its set without a key clash, since
        // lazy-grid keys must be unique.
        items(recentShown.size, ItemsKeyAdapter({ "r" + it.id }, recentShown)) {
            StickerGridItem(it, recentShown, ctx, onPick)
        }
    }
    for ((s, list) in visible) {
        // Status row only for sets whose status is not "ready". This extra row is the conditional
        // +1 in PanelBody's offsets.
        if (s.status != "ready") item(key = "n:" + s.id, span = full) { StickerSetStatusText(s)(this) }
        item(key = "h:" + s.id, span = full) { StickerSetItem(s, scope, graph, col, sets, error)(this) }
        items(list.size, ItemsKeyAdapter({ s.id + it.id }, list)) { StickerGridItem(it, list, ctx, onPick) }
    }
    // Nothing shows while the sets are still loading.
    if (sets.value?.isEmpty() == true && recent.isEmpty()) item(span = full) { StickerHintText("Нет доступных наборов")(this) }
    // Any error text is added as its own last row, after whatever sets are still shown from an
    // earlier successful load.
    error.value?.let { e -> item(span = full) { StickerHintText(e)(this) } }
}

// Однострочное поле ввода: скругление 12, рамка 1 hairline, высота 38,
// приглушённый placeholder, пока значение пустое.
@Composable
private fun PanelField(
    value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier,
) {
    val style = TextStyle(color = UiTokens.fieldText, fontSize = 14.sp)
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, UiTokens.hairline, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder sits under the text field in the same Box and is dropped as soon as
        // value is non-empty, so it never overlaps typed text.
        if (value.isEmpty()) Text(placeholder, maxLines = 1, style = style.copy(color = Palette.muted))
        BasicTextField(
            value = value, onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = style, singleLine = true,
            cursorBrush = SolidColor(Palette.text),
        )
    }
}

// Заголовок набора + необязательная кнопка-крестик удаления (только если передан onClear).
@Composable
internal fun SectionHead(title: String, onClear: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().height(40.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The title takes the remaining width and stays on one line, leaving room for the 24.dp
        // remove button.
        Text(title, modifier = Modifier.weight(1f), color = Palette.muted, fontSize = 13.sp, maxLines = 1)
        if (onClear != null) {
            // Кнопка 24dp с рамкой 1dp hairlineStrong и крестиком; подпись для доступности.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(6.dp))
                    .clickable(onClick = onClear)
                    .semantics { contentDescription = "Убрать набор «$title»" },
                contentAlignment = Alignment.Center,
            ) {
                Text("×", color = Palette.text, fontSize = 14.sp)
            }
        }
    }
}

/** Квадратная кнопка панели; описание уходит в семантику для доступности. */
@Composable private fun BarButton(
    description: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // padding(3.dp) comes after clickable, so the whole 36.dp box is tappable while the content
    // gets 30.dp.
    Box(
        Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(3.dp)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) { content() }
}

/** Стикер в сетке: по центру ячейки, пропорции сохранены. */
@Composable internal fun StickerCell(sticker: StickerMeta, onClick: () -> Unit) {
    BoxWithConstraints(
        Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick)
            .padding(3.dp)
            .semantics { contentDescription = sticker.emoji.ifBlank { "Стикер" } },
        contentAlignment = Alignment.Center,
    ) {
        // Fits the sticker into the square cell. In an 80×80 cell, a 512×256 sticker (ratio 2)
        // gets min(80, 160) = 80 of width and 40 of height. A 256×512 sticker (ratio 0.5) gets
        // min(80, 40) = 40 of width, and StickerView makes it 80 tall.
        val ratio = sticker.width.toFloat() / sticker.height
        val w = minOf(maxWidth, maxHeight * ratio)
        StickerView(sticker, w, animate = true)
    }
}

/** Превью набора стикеров: грузит набор по id, показывает заголовок, сетку
 *  стикеров и кнопку «добавить/убрать набор». */
@Composable
fun StickerSetPreview(
    graph: AppGraph,
    setId: String?,
    onClose: () -> Unit,
    onPick: (StickerMeta) -> Unit,
) {
    // A null id composes nothing, so the overlay exists only while a set id is given.
    if (setId == null) return
    val scope = rememberCoroutineScope()
    // set and err reset when setId changes, while saving is not keyed and carries over.
    var set by remember(setId) { mutableStateOf<StickerSetOut?>(null) }
    var err by remember(setId) { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }

    LaunchedEffect(setId) {
        try {
            set = graph.api.stickerSetOf(setId)
        } catch (e: Throwable) {
            // Any failure leaves set null and fills err with the ApiException message, or with
            // "Набор не найден" when there is none. Only the title row is then shown.
            err = ((e as? ApiException)?.message ?: "Набор не найден")
        }
    }

    // Оверлейный слой поверх экрана.
    OverlayHost.Show {
        // BackHandler выключен: «назад» не перехватывается.
        BackHandler(enabled = false) { onClose() }
        Box(Modifier.fillMaxSize().background(Palette.bg.copy(alpha = 0.72f))
            // Тап по фону вне карточки закрывает превью.
            .pointerInput(Unit) { detectTapToClose(onClose) }
            .systemBarsPadding()
            .padding(16.dp),
            contentAlignment = Alignment.Center) {
            val st = set
            // Карточка не шире 420.dp и не выше 640.dp; сетка внутри скроллится.
            Column(Modifier.fillMaxWidth()
                .widthIn(max = 420.dp)
                .heightIn(max = 640.dp)
                    .clip(RoundedCornerShape(18.dp)).background(Palette.panel)
                    .border(1.dp, Palette.border, RoundedCornerShape(18.dp))
                    // поглотить тапы по карточке → превью не закроется
                    .pointerInput(Unit) { detectTapIgnore() }
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title falls back from the loaded set title to the error text, then to a
                    // loading label.
                    Text(st?.title ?: err ?: "Набор…",
                        color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f))
                    // крестик закрытия
                    Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp))
                        .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                        .clickable { onClose() }
                        .semantics { contentDescription = "Закрыть" },
                        contentAlignment = Alignment.Center) {
                        Text("×", color = Palette.text, fontSize = 20.sp)
                    }
                }
                if (st != null) {
                    LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Keys are bare sticker ids, which is enough inside a single set.
                        items(st.stickers.size, ItemsKeyAdapter({ it.id }, st.stickers)) {
                            StickerGridItem(this, it, st.stickers, onClose, onPick)
                        }
                    }
                    // Не свой набор — добавить себе, свой — убрать.
                    Box(Modifier.fillMaxWidth().heightIn(min = 42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .then(if (st.mine) Modifier.border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                              else Modifier.background(Palette.text))
                        .clickable(enabled = !saving) {
                            // saving is set before launch, so a second tap is ignored at once. The
                            // toggle call and the refetch share one runCatching, so any failure
                            // leaves set as it was and only clears saving.
                            saving = true
                            scope.launch {
                                runCatching {
                                    if (st.mine) graph.api.removeStickerSet(st.id) else graph.api.addStickerSet(st.id)
                                    // The set is refetched rather than flipped locally, so mine
                                    // and the sticker list shown come from graph.api.
                                    set = graph.api.stickerSetOf(st.id)
                                }
                                saving = false
                            }
                        },
                        contentAlignment = Alignment.Center) {
                        // An own set gets a bordered button with text-colored label. Any other set
                        // gets a button filled with the text color, a bg-colored label and the
                        // sticker count.
                        Text(if (st.mine) "Убрать набор" else "Добавить набор · ${st.stickers.size}",
                            color = if (st.mine) Palette.text else Palette.bg,
                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
