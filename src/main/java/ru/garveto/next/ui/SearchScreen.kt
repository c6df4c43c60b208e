/*
 * Renders a full-screen search over the user's chats and the server's people and groups, and opens
 * whichever result is tapped. The query field's text drives two sources: a local, case-insensitive
 * title filter over the chat rows, and a server search that runs 300 ms after the last keystroke.
 * Server results that already show up locally, and the signed-in user, are removed before display.
 * Tapping a server result goes through openItem, which may create a direct chat and refresh the
 * chat list before navigating.
 */
package ru.garveto.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.Api
import ru.garveto.next.data.ApiException

/**
 * Shows the query field, the matching local chats, the server-only results, and an inline note
 * line for errors raised by openItem. The back gesture and the back button both call onClose.
 */
@Composable
fun SearchScreen(graph: AppGraph, onOpen: (String) -> Unit, onClose: () -> Unit) {
    val rows by graph.chats.rows.collectAsStateWithLifecycle()
    var query by remember { mutableStateOf("") }
    var remote by remember { mutableStateOf<List<Api.SearchItem>>(emptyList()) }
    var note by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }

    BackHandler(onBack = onClose)
    // Runs once, on first composition, so the keyboard opens straight onto the field.
    LaunchedEffect(Unit) { focus.requestFocus() }
    // Серверный поиск с задержкой 300 мс после ввода.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty()) { remote = emptyList(); return@LaunchedEffect }
        // Each change to query cancels this block, so only a query left unchanged for 300 ms
        // reaches the server; a blank query clears results immediately without waiting.
        delay(300)
        // Any failure leaves an empty result list, so network errors simply show no server
        // section.
        remote = runCatching { graph.api.search(q) }.getOrDefault(emptyList())
    }

    val typed = query.trim()
    // With a blank query every row is shown; otherwise a title matches when it contains the
    // trimmed text in any letter case, for example "ann" matches "Anna".
    val localHits = if (typed.isEmpty()) rows
    else rows.filter { it.title.lowercase().contains(typed.lowercase()) }

    val selfId = graph.session.user.value?.id.orEmpty()
    // Conversation ids and peer user ids of the visible local rows, used below to drop server
    // duplicates.
    val openedConv = localHits.map { it.conversation.id }.toSet()
    // peer(selfId) yields the other participant, if any, so only rows with such a peer contribute
    // a user id.
    val openedPeer = localHits.mapNotNull { it.conversation.peer(selfId)?.id }.toSet()
    // Убираем из серверных результатов то, что уже видно локально, и самого себя.
    val fresh = remote.filter {
        (it.conversationId == null || it.conversationId !in openedConv) &&
            (it.itemType != "user" || (it.id !in openedPeer && it.id != selfId))
    }

    Column(
        Modifier.fillMaxSize().background(ListTokens.sidebarBg).statusBarsPadding().imePadding(),
    ) {
        // Шапка: «‹» + поле.
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) { Text("‹", color = Palette.text, fontSize = 30.sp) }
            Box(
                Modifier.weight(1f).padding(start = 6.dp)
                    .height(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(ChatTokens.control)
                    .border(1.dp, ChatTokens.edge, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits under the field and disappears as soon as any character,
                // even a space, is typed.
                if (query.isEmpty())
                    Text("Поиск людей и чатов", color = Palette.muted, fontSize = 15.sp)
                // Typing also clears any error note left by a failed open.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it; note = null },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    textStyle = TextStyle(color = ChatTokens.inputText, fontSize = 15.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Palette.text),
                )
            }
        }
        // The note is set only by openItem's error callback and stays until the next edit of the
        // query.
        note?.let { Text(it, modifier = Modifier.fillMaxWidth().background(Palette.panel2).padding(10.dp), color = Palette.text, fontSize = 13.sp) }

        // Checks the raw query, so a query of spaces hides these buttons while the local list
        // still shows all rows.
        if (query.isEmpty()) CreateChatButtons(graph, onOpen)

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Слой 1. Уже в списке — мгновенно, локально, по названию.
            if (localHits.isNotEmpty()) {
                item { SectionTitle("В МОИХ ЧАТАХ") }
                // The "c:" and "r:" prefixes keep keys from the two sections distinct even when
                // ids coincide.
                items(localHits, key = { "c:${it.conversation.id}" }) { row ->
                    ResultRow(row.avatarUrl, row.title, row.preview, row.online, graph) {
                        onOpen(row.conversation.id)
                    }
                }
            }
            // Слой 2. Новые люди и группы — по имени через сервер. Их ещё нет в списке,
            // поэтому сначала открываем чат, а уже потом переходим в него.
            if (fresh.isNotEmpty()) {
                item { SectionTitle("ЛЮДИ И ГРУППЫ") }
                // Key combines type and id, for example "r:user42", so a user and a group sharing
                // an id stay separate.
                items(fresh, key = { "r:${it.itemType}${it.id}" }) { item ->
                    ResultRow(
                        avatarUrl = item.avatarUrl,
                        title = item.title,
                        subtitle = item.username?.let { "@$it" } ?: item.subtitle.orEmpty(),
                        online = item.online == true,
                        net = graph,
                    ) { openItem(scope, graph, item, { onOpen(it) }, { note = it }) }
                }
            }
            // Пустое состояние, если ничего не нашлось.
            if (typed.isNotEmpty() && fresh.isEmpty() && localHits.isEmpty()) {
                // Appears only for a non-blank query with both sections empty.
                item {
                    Text(
                        "Ничего не найдено",
                        modifier = Modifier.fillMaxWidth().padding(30.dp),
                        color = Palette.muted,
                        fontSize = 13.sp,
                    )
                }
            }
        }
    }
}

/** Открыть другому человеку чат: берём уже открытый или создаём. */
private fun openItem(
    scope: CoroutineScope,
    graph: AppGraph,
    item: Api.SearchItem,
    onOpen: (String) -> Unit,
    onNote: (String) -> Unit,
) {
    // A result that already has a conversation is opened directly, with no server call.
    item.conversationId?.let { onOpen(it); return }
    // Without a username there is nothing to open a direct chat by, and the tap is ignored
    // silently.
    val username = item.username ?: return
    scope.launch {
        try {
            val conv = graph.api.openDirect(username)
            // The chat list is refreshed before navigating, so the new conversation is requested
            // from the server first.
            graph.chats.resync()
            onOpen(conv.id)
        } catch (e: ApiException) { onNote(e.message ?: "Не удалось открыть чат") }
        catch (e: Exception) { onNote("Нет связи с сервером") }
    }
}

/**
 * Small bold uppercase-style header placed above each result section.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(
        text,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        color = ListTokens.sectionTitle,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.88.sp,
    )

/**
 * One tappable result line: avatar, a single-line title, and a subtitle line when it has visible
 * text. Long text is cut with an ellipsis.
 */
@Composable
private fun ResultRow(
    avatarUrl: String?,
    title: String,
    subtitle: String,
    online: Boolean,
    net: AppGraph,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(avatarUrl, title, net.session.current(), size = 44.dp, online = online)
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(
                title,
                color = ListTokens.rowTitle,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Blank subtitles, such as a server item with neither username nor subtitle, leave the
            // title alone in the row.
            if (subtitle.isNotBlank())
                Text(
                    subtitle,
                    color = ListTokens.rowSubtitle,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
        }
    }
}
