package ru.garveto.next.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.media.CreateStickerSetIn
import ru.garveto.next.media.StickerMeta
import ru.garveto.next.media.StickerSetOut

/** Пикер стикеров: недавние и наборы. */
@Composable
fun ColumnScope.PanelBody(
    graph: AppGraph,
    onPick: (StickerMeta) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var sets by remember { mutableStateOf<List<StickerSetOut>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var packTitle by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }

    suspend fun reload() {
        while (true) {
            runCatching { graph.api.stickerSets() }
                .onSuccess { sets = it; error = null }
                .onFailure { error = "Не удалось загрузить наборы" }
            // Polls every 3 s while any set is "importing". A failed fetch keeps the previous
            // sets, so polling goes on only if an earlier result had an importing set. The loop
            // ends with the composition's effect scope.
            if (sets.orEmpty().none { it.status == "importing" }) break
            delay(3000) // импорт в фоне — обновляемся, пока не готов
        }
    }

    // Выбранный стикер запоминается в недавних.
    fun pick(st: StickerMeta) {
        RecentStickers.remember(ctx, st)
        onPick(st)
    }

    // Пустой запрос подходит всем; иначе ищем его в эмодзи стикера.
    fun fits(q: String, st: StickerMeta) = q.isEmpty() || st.emoji.contains(q)

    LaunchedEffect(Unit) { reload() }

    val colSize = 72.dp
    val grid = rememberLazyGridState()

    // Read once per ctx: stickers picked while the panel is open do not appear here until the
    // remembered value is rebuilt.
    val recents = remember(ctx) { RecentStickers.list(ctx) }
    val shownRecents = recents.filter { fits(search, it) }
    // Keyed on sets, so toMeta runs only when sets change; the search filter below runs on every
    // recomposition.
    val setDefs = remember(sets) {
        sets.orEmpty().map { so -> so to so.items.map { it.toMeta() } }
    }.map { (so, items) -> so to items.filter { fits(search, it) } }

    // Перепрыгиваем к первому вхождению выбранной группы.
    val groupAnchors = remember(shownRecents, setDefs) {
        // Each anchor is the grid index of the first sticker after a group's header and, for sets
        // not "ready", its notice row, so this count must follow the item order emitted below.
        // Example: two recents give header 0 and stickers 1–2, so "recent" maps to 1; the next
        // ready set has its header at 3 and its anchor at 4.
        HashMap<String, Int>().apply {
            var idx = 0
            if (shownRecents.isNotEmpty()) {
                idx += 1 // заголовок «Недавние»
                put("recent", idx)
                idx += shownRecents.size
            }
            for ((s, items) in setDefs) {
                idx += 1
                if (s.status != "ready") idx += 1
                put(s.id, idx)
                idx += items.size
            }
        }
    }

    OutlinedTextField(
        value = search,
        onValueChange = { search = it },
        label = { Text("Поиск по эмодзи") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
    )

    LazyVerticalGrid(
        columns = GridCells.Adaptive(colSize),
        state = grid,
        contentPadding = PaddingValues(10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier.fillMaxWidth().height(440.dp),
    ) {
        if (shownRecents.isNotEmpty()) {
            item(key = "h:recent", span = { GridItemSpan(maxLineSpan) }) { StickerRailLabel("Недавние") }
            items(
                items = shownRecents,
                key = { "r" + it.id },
            ) { st ->
                Box(Modifier.padding(horizontal = 3.dp, vertical = 3.dp)) {
                    StickerCell(st, ctx) { pick(st) }
                }
            }
        }
        setDefs.forEach { (set, items) ->
            item(key = "h:" + set.id, span = { GridItemSpan(maxLineSpan) }) {
                HeaderContent(
                    set = set,
                    graph = graph,
                    onChanged = { scope.launch { reload() } },
                    setError = { error = it },
                )
            }
            if (set.status != "ready") item(key = "n:" + set.id, span = { GridItemSpan(maxLineSpan) }) { NoticeContent(set) }
            items(
                items = items,
                key = { set.id + it.id },
            ) { st ->
                Box(Modifier.padding(horizontal = 3.dp, vertical = 3.dp)) {
                    StickerCell(st, ctx) { pick(st) }
                }
            }
        }
        if (sets != null) {
            // Checks the unfiltered recents, so a search with no matches shows no notice. Nothing
            // shows while sets is still null.
            if (sets.orEmpty().isEmpty() && recents.isEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Text(
                        "Нет доступных наборов",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(vertical = 16.dp),
                    )
                }
            }
        }
        // Copied to a local val because a delegated var cannot be smart-cast to non-null.
        val shownError = error
        if (shownError != null) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Text(
                    shownError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp),
    ) {
        OutlinedTextField(
            value = packTitle,
            onValueChange = { packTitle = it },
            label = { Text("Название набора") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        TextButton(
            enabled = !creating,
            onClick = onClick@{
                // Blank or whitespace-only titles send nothing.
                val title = packTitle.trim()
                if (title.isEmpty()) return@onClick
                scope.launch {
                    creating = true
                    runCatching { graph.api.createStickerSet(CreateStickerSetIn(title = title)) }
                        .onSuccess { packTitle = ""; reload() }
                        .onFailure { error = "Не удалось создать набор" }
                    // Reset only after reload returns, which can take several polls, so the button
                    // stays disabled until then.
                    creating = false
                }
            },
        ) { Text("Создать") }
    }

    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        // Прокрутка сетки к якорю группы.
        fun jump(key: String) {
            // Groups emptied by the search have no anchor when the filtered lists are empty, so
            // the tap does nothing.
            val idx = groupAnchors[key] ?: return
            scope.launch { grid.animateScrollToItem(idx) }
        }
        if (shownRecents.isNotEmpty()) {
            TextButton(onClick = { jump("recent") }) { Text("Недавние") }
        }
        setDefs.forEach { (set, _) ->
            TextButton(onClick = { jump(set.id) }) { Text(set.title) }
        }
    }
}

/** Подпись группы в сетке. */
@Composable
fun StickerRailLabel(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp),
    )
}
