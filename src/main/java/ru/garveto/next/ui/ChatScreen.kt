/*
 * Renders one conversation screen. ChatScreen keeps the screen's UI state in remembered
 * MutableStates, reads the conversation rows and the message feed from graph.chats, and turns the
 * feed into day chips plus message entries via feedEntries. It shows them newest-first in a
 * reverse-layout LazyColumn, so index 0 is the bottom row. Sheets, pickers and the permission
 * prompt are opened by setting a state value. The internal on… handlers below first clear the
 * state that opened a sheet or picker, then launch their work in the screen's coroutine scope.
 * MessageRow draws a single message with an entrance animation that starts from how long ago the
 * row appeared.
 */
package ru.garveto.next.ui

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import java.time.LocalDate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import ru.garveto.next.AppGraph
import ru.garveto.next.R
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.chat.SendStatus
import ru.garveto.next.data.Conversation
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore

/**
 * Экран беседы: шапка (поиск, звонок, голосовой канал, сведения о группе), лента, строка
 * ввода с ответом и правкой, меню сообщения, выбор нескольких, пересылка и сохранение.
 */
@Composable
fun ChatScreen(graph: AppGraph, conversationId: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Rows are collected for the header lookup and again, unfiltered, as the forward-target list.
    val rows by graph.chats.rows.collectAsState()
    // With no signed-in user the id falls back to an empty string, and that value is passed to
    // displayTitle, peer and the sheets.
    val me = graph.session.user.collectAsState().value?.id ?: ""
    val row = rows.firstOrNull { it.conversation.id == conversationId }
    val conversation = row?.conversation ?: graph.chats.conversation(conversationId)
    // Keying remember on conversationId makes the feed flow be obtained once per conversation
    // rather than on every recomposition.
    val items by remember(conversationId) { graph.chats.feed(conversationId) }.collectAsState()

    // Открыть: кэш, свежая страница, прочтение; закрыть при уходе с экрана.
    LaunchedEffect(conversationId) {
        // Resync runs before open only when the repository does not know the conversation yet, so
        // open always runs after that resync has finished.
        if (graph.chats.conversation(conversationId) == null) graph.chats.resync()
        graph.chats.open(conversationId)
    }
    DisposableEffect(conversationId) { ConversationDisposer(graph, conversationId) }

    // The states keyed on conversationId (draft, reply, edit, selection) reset when the screen
    // switches conversation; the unkeyed ones below keep their values across such a switch.
    val draft = remember(conversationId) { mutableStateOf("") }
    val replyTo = remember(conversationId) { mutableStateOf<ChatItem?>(null) }
    val editing = remember(conversationId) { mutableStateOf<ChatItem?>(null) }
    val selected = remember(conversationId) { mutableStateOf<Set<String>>(emptySet()) }
    val viewing = remember { mutableStateOf<MediaRef?>(null) }
    val menuFor = remember { mutableStateOf<ChatItem?>(null) }
    val deleting = remember { mutableStateOf(false) }
    val previewSticker = remember { mutableStateOf<String?>(null) }
    val hitKey = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val forwardOne = remember { mutableStateOf<ChatItem?>(null) }
    val forwardingAll = remember { mutableStateOf<List<ChatItem>?>(null) }
    val bulkDeleting = remember { mutableStateOf(false) }
    val saveRefs = remember { mutableStateOf<List<MediaRef>?>(null) }
    val writeRef = remember { mutableStateOf<MediaRef?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val groupOpen = remember { mutableStateOf(false) }
    val leaving = remember { mutableStateOf(false) }
    val attachOpen = remember { mutableStateOf(false) }
    val stickersOpen = remember { mutableStateOf(false) }
    val askMic = remember { mutableStateOf(false) }
    // Per-conversation flag handed to LoadOlderCollector together with the scroll position.
    val loadingOlder = remember(conversationId) { mutableStateOf(false) }
    // Count shown on the jump-to-bottom button; it is incremented by the newest-item effect and
    // handed to UnseenBelowCollector.
    val unseenBelow = remember(conversationId) { mutableIntStateOf(0) }
    // Timestamp of the last typing event sent, in milliseconds; starting at 0 makes the first
    // keystroke always send one.
    val lastTyping = remember { mutableLongStateOf(0L) }

    // Уведомления экрана — коротким тостом.
    LaunchedEffect(notice.value) {
        // Setting notice back to null after the toast changes the effect key, so the same text set
        // again later shows another toast.
        notice.value?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show(); notice.value = null }
    }

    val listState = rememberLazyListState()
    // One MotionLedger per conversation; it is updated below with every new items list.
    val ledger = remember(conversationId) { MotionLedger() }
    val entries = remember(items) { feedEntries(items) }
    // asReversed gives a reversed view, not a copy, so index 0 of newestFirst is the newest entry,
    // matching the reverse layout.
    val newestFirst = remember(entries) { entries.asReversed() }
    // This runs during composition once per new items list. The flag is true when the first
    // visible index is 0, 1 or 2, meaning the user is at or near the bottom.
    remember(items) { ledger.update(items, listState.firstVisibleItemIndex <= 2) }
    // With reverseLayout the first visible index is 0 exactly when the newest row is on screen.
    val atBottom by remember { derivedStateOf { listState.firstVisibleItemIndex == 0 } }

    LaunchedEffect(listState, conversationId) {
        // In the reversed list the last visible index is the oldest row on screen; it is paired
        // with the total count so the collector can tell how close the top is.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index to listState.layoutInfo.totalItemsCount }
            .collect(LoadOlderCollector(graph, conversationId, loadingOlder))
    }
    LaunchedEffect(listState, entries) {
        // distinctUntilChanged passes on only changes in the visible window. The effect restarts
        // whenever entries change, so the collector always holds the current list.
        snapshotFlow { listState.firstVisibleItemIndex to listState.layoutInfo.visibleItemsInfo.size }
            .distinctUntilChanged()
            .collect(MediaPrefetchCollector(entries, graph))
    }
    // Emits true or false as the bottom row enters or leaves view, with the unseen counter for the
    // collector to act on.
    LaunchedEffect(listState) { snapshotFlow { listState.firstVisibleItemIndex == 0 }.collect(UnseenBelowCollector(unseenBelow)) }
    // Новое внизу: своё или при взгляде на низ — прокрутить к нему, иначе посчитать.
    val newest = items.lastOrNull()
    // Keyed on the newest item's key, so it runs on first composition and whenever a different
    // item becomes last. atBottom is read once at the start of the effect, before any scroll.
    LaunchedEffect(newest?.key) {
        if (newest == null) return@LaunchedEffect
        if (newest.mine || atBottom) chatScrollToNewest(listState) else unseenBelow.intValue += 1
    }

    // Клавиатура в движении — анимации ленты притихают.
    val ime = WindowInsets.ime
    val density = LocalDensity.current
    // Both keyboard effects restart if the insets object or the density changes; one sees every
    // pixel of the inset, the other only its shown or hidden flip.
    LaunchedEffect(ime, density) { snapshotFlow { ime.getBottom(density) }.collect(ImeTickHush) }
    LaunchedEffect(ime, density) { snapshotFlow { ime.getBottom(density) > 0 }.collect(ImeVisibleHush) }
    ImeProbe.Run()

    // Поиск по ленте: совпадения от новых к старым.
    val needle = query.value.trim().lowercase()
    // Yields indices into newestFirst, ascending, so the first hit is the newest match. Day chips
    // never match. For newestFirst [Msg "Hi", Day, Msg "oh hi"] and needle "hi", hits is [0, 2].
    val hits = remember(newestFirst, needle) {
        if (needle.isEmpty()) emptyList()
        else newestFirst.indices.filter { (newestFirst[it] as? FeedEntry.Msg)?.item?.text?.lowercase()?.contains(needle) == true }
    }
    // Highlighting by item key rather than index keeps the highlight on the same message when the
    // list shifts. The cast holds because callers pass only indices taken from hits.
    fun jumpTo(index: Int) {
        hitKey.value = (newestFirst[index] as FeedEntry.Msg).item.key
        scope.launch { chatScrollToItem(listState, index) }
    }
    // A new search result jumps to the newest match; no match clears the highlight.
    LaunchedEffect(hits) { hits.firstOrNull()?.let(::jumpTo) ?: run { hitKey.value = null } }

    // Folder picker for saving several attachments; a cancelled pick yields null and drops the
    // pending list.
    val pickTree = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) UriResultAction(saveRefs, scope, graph, ctx, notice)(uri) else saveRefs.value = null
    }
    // File picker for saving one attachment; a cancelled pick drops the pending ref.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri: Uri? ->
        if (uri != null) PickedUriAction(scope, writeRef, graph, ctx, notice)(uri) else writeRef.value = null
    }
    // Result of the microphone prompt. A grant starts the outgoing call; a refusal only shows a
    // notice.
    val micForCall = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) graph.calls.startOutgoing(conversationId, false)
        else notice.value = "Без доступа к микрофону позвонить нельзя"
    }
    LaunchedEffect(askMic.value) {
        // The flag is cleared before launching the prompt, so a later header tap can raise it
        // again and re-trigger this effect.
        if (askMic.value) { askMic.value = false; micForCall.launch(Manifest.permission.RECORD_AUDIO) }
    }

    // The voice controller and the mic starter report problems by setting notice, which turns them
    // into toasts.
    val voice = rememberVoiceController(graph, conversationId) { notice.value = it }
    val startMic = rememberMicStarter(voice) { notice.value = it }

    BackHandler {
        // Back first clears a selection, then closes search and empties its query, and only then
        // leaves the screen.
        if (selected.value.isNotEmpty()) selected.value = emptySet()
        else if (searchOpen.value) { searchOpen.value = false; query.value = "" }
        else onBack()
    }

    // Remembered per conversation, so the send handler captures this conversation's draft, edit
    // and reply states.
    val send = remember(conversationId) { VoiceAction(voice, scope, graph, conversationId, draft, editing, replyTo, notice) }

    // imePadding on the outer column keeps the composer above the keyboard.
    Column(Modifier.fillMaxSize().background(Palette.bg).imePadding()) {
        // ── шапка ──
        Box(Modifier.fillMaxWidth().background(Palette.headerShell).statusBarsPadding()) {
            // Header mode priority: a non-empty selection wins over search, and search wins over
            // the normal header.
            when {
                selected.value.isNotEmpty() -> Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderButton("✕", "Отменить выбор") { selected.value = emptySet() }
                    Text("Выбрано: ${selected.value.size}", Modifier.weight(1f).padding(start = 6.dp), color = ChatTokens.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("Переслать", Modifier.clip(RoundedCornerShape(10.dp)).clickable {
                        // Forwards only selected items that already have a server id, in feed
                        // order; items still pending have no server id and are left out.
                        forwardingAll.value = items.filter { it.key in selected.value && it.serverId != null }
                    }.padding(10.dp), color = ChatTokens.title, fontSize = 14.sp)
                    Box(Modifier.size(40.dp).clip(CircleShape).clickable { bulkDeleting.value = true }, contentAlignment = Alignment.Center) {
                        Icon(painterResource(R.drawable.ic_header_delete), "Удалить выбранные", Modifier.size(20.dp), tint = ChatTokens.title)
                    }
                }
                searchOpen.value -> Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderButton("‹", "Закрыть поиск") { searchOpen.value = false; query.value = "" }
                    // Remembered inside the search branch, so a fresh requester exists each time
                    // search opens.
                    val searchFocus = remember { FocusRequester() }
                    Box(Modifier.weight(1f).padding(horizontal = 6.dp)) {
                        if (query.value.isEmpty()) Text("Поиск в чате", color = Palette.muted, fontSize = 15.sp)
                        BasicTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().focusRequester(searchFocus), singleLine = true,
                            textStyle = TextStyle(color = ChatTokens.inputText, fontSize = 15.sp), cursorBrush = SolidColor(ChatTokens.inputText))
                    }
                    // Keyed on Unit, so focus is requested once each time the search branch enters
                    // composition.
                    LaunchedEffect(Unit, block = SearchFieldFocus(searchFocus))
                    // Position within hits of the currently highlighted item, or -1 if none
                    // matches.
                    val at = hits.indexOfFirst { (newestFirst.getOrNull(it) as? FeedEntry.Msg)?.item?.key == hitKey.value }
                    // The counter is 1-based: with 3 hits and the second one highlighted it reads
                    // "2/3".
                    if (needle.isNotEmpty()) Text(if (hits.isEmpty()) "0" else "${at + 1}/${hits.size}", color = Palette.muted, fontSize = 13.sp)
                    // ↑ — к более старому совпадению, ↓ — к более новому.
                    HeaderButton("↑", "Предыдущее") { if (at + 1 < hits.size) jumpTo(hits[at + 1]) }
                    // hits is ordered newest to oldest. For hits [0, 5, 9] with 5 highlighted (at
                    // = 1), up moves to 9 and down moves to 0. With at = -1, up goes to the newest
                    // hit and down does nothing.
                    HeaderButton("↓", "Следующее") { if (at > 0) jumpTo(hits[at - 1]) }
                }
                else -> Row(
                    Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HeaderButton("‹", "Назад", onBack)
                    val title = conversation?.displayTitle(me) ?: ""
                    val peer = conversation?.peer(me)
                    // The title area opens the group sheet only for conversations of kind "group";
                    // otherwise the click is disabled.
                    Row(
                        Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                            .clickable(enabled = conversation?.kind == "group") { groupOpen.value = true }
                            .padding(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Prefers the peer's avatar over the conversation's, and passes the
                        // current session token along.
                        Avatar(peer?.avatarUrl ?: conversation?.avatarUrl, title, graph.session.current(), 38.dp,
                            online = peer?.online == true, seed = peer?.placeholderSeed)
                        Column(Modifier.padding(start = 10.dp)) {
                            Text(title, color = ChatTokens.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Subtitle priority: no conversation gives blank, then typing, then
                            // the peer's online or last-seen state, then blank for saved or direct
                            // chats, and otherwise the member count.
                            val subtitle = when {
                                conversation == null -> ""
                                row?.typing == true -> "печатает…"
                                peer != null -> if (peer.online) "в сети" else formatLastSeen(peer.lastSeenAt)
                                conversation.isSaved || conversation.isDirect -> ""
                                else -> "участников: ${conversation.members.size}"
                            }
                            if (subtitle.isNotEmpty()) Text(subtitle, color = Palette.muted, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                    Box(Modifier.size(40.dp).clip(CircleShape).clickable { searchOpen.value = true }, contentAlignment = Alignment.Center) {
                        Icon(WebIcons.chatSearch, "Поиск в чате", Modifier.size(22.dp), tint = ChatTokens.title)
                    }
                    if (conversation?.isDirect == true) {
                        // The call button exists only for direct conversations; the tap is handled
                        // by onHeaderCall, which checks the microphone permission.
                        Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = { HeaderCallAction(conversationId, askMic, scope, graph, ctx, notice)() }), contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_header_call), "Позвонить", Modifier.size(20.dp), tint = ChatTokens.title)
                        }
                    }
                    // Voice-kind conversations get a join button that passes the displayed title
                    // along.
                    if (conversation?.kind == "voice") {
                        Box(Modifier.size(40.dp).clip(CircleShape).clickable { graph.voice.join(conversationId, title) }, contentAlignment = Alignment.Center) {
                            Icon(painterResource(R.drawable.ic_voice_join), "Войти в голосовой канал", Modifier.size(20.dp), tint = ChatTokens.title)
                        }
                    }
                }
            }
        }
        // Min and max height of 1dp make a fixed one-pixel-style divider under the header.
        Box(Modifier.fillMaxWidth().background(ChatTokens.headerLine).heightIn(min = 1.dp, max = 1.dp))

        // ── лента ──
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The feed is drawn only once the conversation is known; until then only the jump
            // button can show.
            if (conversation != null) {
                val content = ChatFeedContent(
                    newestFirst, selected, conversation, ledger, graph, replyTo, editing, conversationId,
                    viewing, menuFor, previewSticker, hitKey, needle,
                )
                // Every gesture on the list goes through awaitTapAndClearFocus with the screen's
                // focus manager.
                LazyColumn(
                    Modifier.fillMaxSize().pointerInput(Unit) { awaitEachGesture { awaitTapAndClearFocus(focus) } },
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) { content(this) }
            }
            // Shown whenever the newest row is off screen; it shows the unseen count once that is
            // above zero.
            if (!atBottom) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(12.dp).size(42.dp).clip(CircleShape)
                        .background(ChatTokens.control).border(1.dp, ChatTokens.edge, CircleShape)
                        .clickable { scope.launch { chatScrollToNewest(listState) } },
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (unseenBelow.intValue > 0) "↓${unseenBelow.intValue}" else "↓", color = Palette.text, fontSize = 14.sp)
                }
            }
        }

        // ── строка ввода ──
        Column(
            Modifier.fillMaxWidth().background(Palette.composerShell)
                .onGloballyPositioned { ImeProbe.composerTop = it.boundsInRoot().top },
        ) {
            // The reply bar falls back to the media label when the replied message has no text.
            replyTo.value?.let { r ->
                ComposerBar("Ответ: ${r.senderName}", r.text.ifEmpty { mediaLabel(r) }) { replyTo.value = null }
            }
            // Closing the edit bar also empties the draft, because starting an edit filled the
            // draft with the message text.
            editing.value?.let { e ->
                ComposerBar("Изменение", e.text) { editing.value = null; draft.value = "" }
            }
            VoiceRecorderPanel(voice)
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Focus is cleared before opening the attach menu, which drops the text field's
                // focus.
                Box(Modifier.size(40.dp).clip(CircleShape).clickable { focus.clearFocus(); attachOpen.value = true }, contentAlignment = Alignment.Center) {
                    Icon(WebIcons.clip, "Прикрепить", Modifier.size(22.dp), tint = Palette.text)
                }
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(20.dp)).background(ChatTokens.control)
                        .border(1.dp, ChatTokens.edge, RoundedCornerShape(20.dp)).padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // The placeholder is drawn under the text field and disappears as soon as the
                    // draft has any character.
                    if (draft.value.isEmpty()) Text("Сообщение", color = Palette.muted, fontSize = 15.sp)
                    BasicTextField(
                        draft.value,
                        { text ->
                            draft.value = text
                            // «Печатает» — не чаще раза в три секунды.
                            val now = System.currentTimeMillis()
                            // Typing is sent only for non-blank text outside edit mode, at most
                            // once per 3 s. Keystrokes at 0, 1000 and 3500 ms after the last send
                            // send at 0 and 3500 only.
                            if (text.isNotBlank() && editing.value == null && now - lastTyping.longValue > 3_000) {
                                lastTyping.longValue = now
                                graph.chats.sendTyping(conversationId)
                            }
                        },
                        Modifier.fillMaxWidth().heightIn(max = 140.dp),
                        textStyle = TextStyle(color = ChatTokens.inputText, fontSize = 15.sp),
                        cursorBrush = SolidColor(ChatTokens.inputText),
                    )
                }
                // The sticker button toggles the panel and clears focus first.
                Box(Modifier.size(40.dp).clip(CircleShape).clickable { focus.clearFocus(); stickersOpen.value = !stickersOpen.value }, contentAlignment = Alignment.Center) {
                    Icon(WebIcons.sticker, "Стикеры", Modifier.size(22.dp), tint = Color.Unspecified)
                }
                // Send replaces the record button when there is text, an edit in progress, or a
                // recorded voice draft.
                if (draft.value.isNotBlank() || editing.value != null || voice.draft != null) {
                    Box(Modifier.size(40.dp).clip(CircleShape).background(Palette.accent).clickable { send() }, contentAlignment = Alignment.Center) {
                        Icon(WebIcons.send, "Отправить", Modifier.size(18.dp), tint = Palette.bg)
                    }
                } else {
                    RecordButton(voice, startMic)
                }
            }
            // A refused sticker send shows its reason; an empty reason maps to null, so no toast
            // appears.
            StickerPanel(graph, stickersOpen.value, { stickersOpen.value = false }) { sticker ->
                stickersOpen.value = false
                (graph.chats.sendSticker(conversationId, sticker) as? ChatRepository.SendResult.Refused)?.let { notice.value = it.reason.ifEmpty { null } }
            }
            // Bottom spacer that keeps the composer clear of the navigation bar.
            Box(Modifier.navigationBarsPadding())
        }
    }

    // ── листы и оверлеи ──
    val lastMenu = remember { mutableStateOf<ChatItem?>(null) }
    // The last opened item is kept so the sheet still has content while it animates closed with
    // menuFor already null. Each opening also resets the delete confirmation.
    LaunchedEffect(menuFor.value) { if (menuFor.value != null) { lastMenu.value = menuFor.value; deleting.value = false } }
    AnimatedSheet(menuFor.value != null, { menuFor.value = null }) {
        val item = menuFor.value ?: lastMenu.value ?: return@AnimatedSheet
        // The video download action is offered only when the cached preview of the message's first
        // link is marked as video.
        val video = firstPreviewLink(item.text)?.takeIf { LinkPreviews.cached(it).second?.video == true }
        // Who-read is offered only for own messages in a known, non-saved chat. Editing is allowed
        // only for own, non-empty, non-sticker messages.
        val sheet = MessageActionsSheetContent(
            readers = if (item.mine && conversation?.isSaved == false) { { MessageReaders(graph, conversationId, item) } } else null,
            onSelect = { menuFor.value = null; selected.value = setOf(item.key) },
            onReply = { menuFor.value = null; replyTo.value = item; editing.value = null },
            item = item,
            onCopy = {
                menuFor.value = null
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", item.text))
                notice.value = "Скопировано"
            },
            onForward = { menuFor.value = null; forwardOne.value = item },
            canEdit = item.mine && item.text.isNotEmpty() && item.sticker == null,
            onEdit = { MenuEditAction(item, editing, draft, replyTo, menuFor)() },
            onDownloadVideo = video?.let { url -> { menuFor.value = null; downloadVideo(graph, ctx, scope, url, notice) } },
            onSave = {
                menuFor.value = null
                if (item.media.size == 1) {
                    // One attachment is saved through the file picker, named after the attachment
                    // or after its media id when the name is blank.
                    writeRef.value = item.media[0]
                    pickFile.launch(item.media[0].attachment.name.ifBlank { item.media[0].mediaId })
                } else {
                    // Several attachments are kept here until the folder picker returns.
                    saveRefs.value = item.media
                    pickTree.launch(null)
                }
            },
            deleting = deleting,
            onDelete = { forAll -> MenuDeleteAction(item, menuFor, scope, graph, conversationId, notice)(forAll) },
        )
        // deleting switches the sheet between the action list and the delete confirmation with an
        // animated transition.
        AnimatedContent(deleting.value, label = "menu") { confirm -> with(sheet) { invoke(confirm) } }
    }

    // One sheet serves both single and bulk forwarding; dismissing clears both sources.
    AnimatedSheet(forwardOne.value != null || forwardingAll.value != null, { forwardOne.value = null; forwardingAll.value = null }) {
        Text("Переслать в…", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        val filtered = rows
        val one = forwardOne.value
        // The choice between single and bulk forwarding is fixed by forwardOne as read when the
        // sheet content composed.
        val onPick: (String) -> Unit = { target ->
            if (one != null) ForwardOneTargetAction(scope, forwardOne, graph, one, conversationId, notice)(target)
            else ForwardAllTargetAction(scope, forwardingAll, selected, graph, conversationId, notice)(target)
        }
        // Each forward target is keyed by its conversation id; the !! below relies on the key
        // function never returning null.
        val key = ForwardPickerKey({ (it as ru.garveto.next.chat.ConversationRow).conversation.id }, filtered)
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            items(filtered.size, key = { key.invoke(it)!! }, contentType = ForwardPickerContentType(ForwardPickerNoContentType, filtered)) { i ->
                ForwardPickerItemContent(filtered, onPick, graph, i)
            }
        }
        // Cancelling clears both forward sources, which closes the sheet.
        SheetAction("Отмена") { forwardOne.value = null; forwardingAll.value = null }
    }

    AnimatedSheet(bulkDeleting.value, { bulkDeleting.value = false }) {
        // Sheet for deleting all selected items; it receives the items, the selection and its own
        // open flag.
        with(BulkDeleteSheetContent(items, selected, scope, graph, conversationId, bulkDeleting, notice)) { Content() }
    }

    if (conversation != null) {
        // The group sheet exists only for group conversations; its leave action opens
        // DeleteChatSheet.
        if (conversation.kind == "group") {
            GroupSheet(graph, conversation, me, groupOpen.value, { groupOpen.value = false }) { leaving.value = true }
        }
        // DeleteChatSheet receives onBack, so it can close this screen.
        DeleteChatSheet(graph, conversation, me, leaving.value, { leaving.value = false }, onBack)
    }
    // The attach menu receives a getter and a clearer for the current draft text, besides the
    // notice sink.
    AttachMenu(graph, conversationId, attachOpen.value, { attachOpen.value = false }, { draft.value }, { draft.value = "" }) { notice.value = it }
    // Stickers sent from the set preview ignore the send result, unlike the panel path, which
    // reports a refusal.
    StickerSetPreview(graph, previewSticker.value, { previewSticker.value = null }) { sticker ->
        graph.chats.sendSticker(conversationId, sticker)
    }
    // The media viewer is shown while viewing is set; closing it clears viewing.
    viewing.value?.let { MediaViewer(it, graph.media) { viewing.value = null } }
}

@Composable
private fun HeaderButton(glyph: String, label: String, onClick: () -> Unit) {
    // onClickLabel gives accessibility services the label, since the button itself shows only a
    // glyph.
    Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClickLabel = label, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(glyph, color = ChatTokens.title, fontSize = 22.sp)
    }
}

/** Полоска над строкой ввода: ответ или правка, с крестиком. */
@Composable
private fun ComposerBar(title: String, text: String, onClose: () -> Unit) {
    // Thin text-coloured strip, then title and one ellipsized line, then a close button.
    Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 6.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).heightIn(min = 30.dp, max = 30.dp).background(Palette.text))
        Column(Modifier.weight(1f).padding(start = 8.dp)) {
            Text(title, color = Palette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            Text(text, color = Palette.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        HeaderButton("✕", "Отменить", onClose)
    }
}

/** Кто прочитал моё сообщение — строка вверху меню. */
@Composable
private fun MessageReaders(graph: AppGraph, conversationId: String, item: ChatItem) {
    // null means still loading. A missing server id or a failed request both end as an empty list,
    // which reads as "nobody has read it yet".
    val readers by produceState<List<String>?>(null, item.serverId) {
        value = item.serverId?.let { id ->
            runCatching { graph.api.messageReaders(conversationId, id) }.getOrNull()?.map { it.user.title }
        } ?: emptyList()
    }
    val text = readers.let {
        when {
            it == null -> "Прочитали: …"
            it.isEmpty() -> "Ещё никто не прочитал"
            else -> "Прочитали: " + it.joinToString(", ")
        }
    }
    Text(text, Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = Palette.muted, fontSize = 13.sp)
}

/** Подпись вложения, когда текста нет. */
private fun mediaLabel(item: ChatItem): String = when {
    // A sticker takes precedence; otherwise the first attachment's kind decides, and no attachment
    // gives an empty label.
    item.sticker != null -> "Стикер"
    else -> when (item.media.firstOrNull()?.attachment?.kind) {
        Attachment.Kind.PHOTO -> "Фото"
        Attachment.Kind.VIDEO -> "Видео"
        Attachment.Kind.VOICE -> "Голосовое сообщение"
        Attachment.Kind.VIDEO_NOTE -> "Видеосообщение"
        Attachment.Kind.FILE -> "Файл"
        null -> ""
    }
}

/** Day chips between the days, and each message with its place in a run of one sender. */
internal fun feedEntries(items: List<ChatItem>): List<FeedEntry> {
    // The extra 8 slots leave room for a few day chips without regrowing the list.
    val out = ArrayList<FeedEntry>(items.size + 8)
    var lastDay: LocalDate? = null
    // Two messages belong to one run only when both exist, have the same sender and fall on the
    // same day.
    fun sameRun(a: ChatItem?, b: ChatItem?) = a != null && b != null && a.senderId == b.senderId && dayOf(a.createdAt) == dayOf(b.createdAt)
    items.forEachIndexed { i, item ->
        val day = dayOf(item.createdAt)
        if (day != lastDay) { out += FeedEntry.Day(day); lastDay = day }
        // Given A@d1, A@d1, B@d1, A@d2, the output is Day d1, A(first), A(last), B(first, last),
        // Day d2, A(first, last).
        out += FeedEntry.Msg(item, motionKey(item), !sameRun(items.getOrNull(i - 1), item), !sameRun(item, items.getOrNull(i + 1)))
    }
    return out
}

/** Дата-разделитель ленты. */
@Composable
fun DayChip(day: LocalDate) {
    // Full-width centred chip holding the formatted day.
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(
            formatDayChip(day),
            Modifier.clip(RoundedCornerShape(12.dp)).background(ChatTokens.chipBg)
                .border(1.dp, ChatTokens.chipBorder, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp),
            color = ChatTokens.chipText, fontSize = 12.sp,
        )
    }
}

/** Строка ленты; в режиме выбора — с отметкой, и тап по строке выбирает её. */
@Composable
fun SelectableRow(selectionMode: Boolean, selected: Boolean, onToggle: () -> Unit, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (selectionMode) {
                Box(
                    Modifier.padding(start = 10.dp).size(22.dp).clip(CircleShape)
                        .background(if (selected) Palette.text else Color.Transparent).border(1.5.dp, Palette.muted, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { if (selected) Text("✓", color = Palette.bg, fontSize = 12.sp) }
            }
            Box(Modifier.weight(1f)) { content() }
        }
        if (selectionMode) {
            // A transparent overlay above the content, with no ripple, so in selection mode taps
            // toggle the row instead of reaching the message.
            Box(Modifier.matchParentSize().clickable(remember { MutableInteractionSource() }, null, onClick = onToggle))
        }
    }
}

/** Одно сообщение: имя в группе, пузырь с ответом, медиа, текстом и метой, карточка ссылки, сбой отправки. */
@Composable
internal fun MessageRow(
    msg: FeedEntry.Msg,
    isGroup: Boolean,
    enterElapsedMs: Long?,
    store: MediaStore,
    onOpenMedia: (MediaRef) -> Unit,
    onRetry: () -> Unit,
    onCancel: () -> Unit,
    onMenu: () -> Unit,
    onReply: () -> Unit,
    onStickerPreview: (String) -> Unit,
    highlighted: Boolean,
    selected: Boolean,
) {
    val item = msg.item
    // Появление: только строки, которых ещё не было при входе в чат.
    val enter = remember(msg.motionKey) {
        // Rows with no elapsed time start fully shown. Otherwise the entrance resumes at elapsed /
        // ENTRANCE_MS, clamped to 0..1; half of ENTRANCE_MS elapsed starts it at 0.5.
        Animatable(if (enterElapsedMs == null) 1f else (enterElapsedMs.toFloat() / Motion.ENTRANCE_MS).coerceIn(0f, 1f))
    }
    // The status meta starts hidden only for rows that animate in.
    val status = remember(msg.motionKey) { Animatable(if (enterElapsedMs == null) 1f else 0f) }
    LaunchedEffect(msg.motionKey) {
        if (enter.value < 1f) {
            // The status reveal waits only the time left until STATUS_REVEAL_AT_MS, and the
            // entrance runs only the remaining share of ENTRANCE_MS.
            launch { delay((Motion.STATUS_REVEAL_AT_MS - (enterElapsedMs ?: 0L)).coerceAtLeast(0L)); status.animateTo(1f, tween(Motion.STATUS_REVEAL_MS)) }
            enter.animateTo(1f, tween(((1f - enter.value) * Motion.ENTRANCE_MS).toInt(), easing = Motion.ENTRANCE_EASING))
        }
        // After the entrance completes, or at once for rows already shown, status is snapped to
        // full. This ends any reveal still waiting or running.
        status.snapTo(1f)
    }
    // Fades in and slides up from 18dp below. A run's first message gets more top padding than the
    // ones after it.
    Column(
        Modifier.fillMaxWidth()
            .graphicsLayer { alpha = enter.value; translationY = (1f - enter.value) * 18.dp.toPx() }
            .padding(horizontal = 10.dp)
            .padding(top = if (msg.firstOfGroup) 6.dp else 2.dp),
        horizontalAlignment = if (item.mine) Alignment.End else Alignment.Start,
    ) {
        // Sender names appear only for other people's messages in groups, once at the start of
        // each run.
        if (isGroup && !item.mine && msg.firstOfGroup) {
            Text(item.senderName, Modifier.padding(start = 12.dp, bottom = 2.dp), color = Palette.muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        MessageBubble(!selected, item, onMenu, onReply) {
            val sticker = item.sticker
            // A sticker without media is drawn bare, with its meta and no bubble, and the rest of
            // the bubble content is skipped.
            if (sticker != null && item.media.isEmpty()) {
                Column(horizontalAlignment = Alignment.End) {
                    Box(Modifier.clickable { onStickerPreview(sticker.id) }) { StickerView(sticker, 150.dp) }
                    Box(Modifier.graphicsLayer { alpha = status.value }) { MessageMeta(item) }
                }
                return@MessageBubble
            }
            val corner = 16.dp
            // The last message of a run gets a 6dp corner at the bottom on the sender's side:
            // bottom-end for mine, bottom-start for others.
            val small = if (msg.lastOfGroup) 6.dp else corner
            val shape = if (item.mine) RoundedCornerShape(corner, corner, small, corner) else RoundedCornerShape(corner, corner, corner, small)
            Column(
                Modifier.widthIn(max = 300.dp).clip(shape)
                    .background(if (item.mine) Palette.bubbleMe else Palette.bubblePeer)
                    .border(if (highlighted) 1.5.dp else 1.dp, if (highlighted) Palette.text else Palette.bubbleBorder, shape)
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item.forwardedFrom?.let { Text("Переслано от $it", color = Palette.muted, fontSize = 12.sp) }
                item.reply?.let { r ->
                    Row(Modifier.clip(RoundedCornerShape(6.dp)).background(ChatTokens.bubbleInset)) {
                        Box(Modifier.width(3.dp).heightIn(min = 34.dp, max = 34.dp).background(Palette.muted))
                        Column(Modifier.padding(horizontal = 7.dp, vertical = 2.dp)) {
                            Text(r.sender, color = Palette.bubbleText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                            // An empty reply text shows "Вложение" when the quoted message had an
                            // attachment kind, else "Сообщение".
                            Text(r.text.ifEmpty { r.attachmentKind?.let { "Вложение" } ?: "Сообщение" }, color = Palette.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Each attachment picks its own view: visual tiles open the viewer, voice and
                // video notes get players, anything else is a file row.
                for (ref in item.media) {
                    when {
                        isVisual(ref) -> {
                            val (w, h) = visualSize(ref.attachment)
                            VisualTile(ref, store, w, h, RoundedCornerShape(12.dp)) { onOpenMedia(ref) }
                        }
                        ref.attachment.kind == Attachment.Kind.VOICE -> VoiceRow(ref, store)
                        ref.attachment.kind == Attachment.Kind.VIDEO_NOTE -> VideoNoteBubble(ref, store)
                        else -> FileRow(ref, store)
                    }
                }
                // Unavailable messages show a fixed muted italic placeholder instead of their
                // text.
                val text = if (item.unavailable) "Сообщение недоступно" else item.text
                if (text.isNotEmpty()) {
                    // Text and meta are measured together by TextWithMetaPolicy.
                    Layout(
                        contents = listOf(
                            {
                                Text(text, color = if (item.unavailable) Palette.muted else Palette.bubbleText, fontSize = 15.sp,
                                    fontStyle = if (item.unavailable) FontStyle.Italic else FontStyle.Normal)
                            },
                            { Box(Modifier.graphicsLayer { alpha = status.value }) { MessageMeta(item) } },
                        ),
                        measurePolicy = TextWithMetaPolicy,
                    )
                } else {
                    // Without text, the meta sits alone at the bubble's end edge.
                    Box(Modifier.align(Alignment.End).graphicsLayer { alpha = status.value }) { MessageMeta(item) }
                }
                // A link card is added for the first link in the text, unless the message is
                // unavailable.
                if (!item.unavailable) firstPreviewLink(item.text)?.let { LinkPreviewCard(it, Palette.bubbleText) }
            }
        }
        // Failed sends show the error if any, plus retry and cancel actions under the bubble.
        if (item.status == SendStatus.FAILED) {
            Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(item.error?.let { "Не отправлено: $it" } ?: "Не отправлено", color = Palette.muted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp))
                Text("Повторить", Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onRetry).padding(6.dp), color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Text("Отменить", Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onCancel).padding(6.dp), color = Palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/** «изм.», время и отметки: ✓ отправлено, ✓✓ прочитано, … в пути, ! сбой. */
@Composable
private fun MessageMeta(item: ChatItem) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (item.edited) Text("изм. ", color = ChatTokens.meta, fontSize = 11.sp)
        Text(formatTime(item.createdAt), color = ChatTokens.meta, fontSize = 11.sp)
        // A null status draws no tick at all.
        val tick = when (item.status) {
            SendStatus.SENDING -> "…"
            SendStatus.SENT -> "✓"
            SendStatus.READ -> "✓✓"
            SendStatus.FAILED -> "!"
            null -> null
        }
        if (tick != null) Text(tick, Modifier.padding(start = 3.dp), color = ChatTokens.meta, fontSize = 11.sp)
    }
}

/** [MessageRow] entered again from its restart lambda ([MessageEntryContent]). */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun messageEntryContent(
    msg: FeedEntry.Msg,
    isGroup: Boolean,
    enterElapsedMs: Long?,
    store: MediaStore,
    onOpenMedia: Function1<*, *>,
    onRetry: Function0<*>,
    onCancel: Function0<*>,
    onMenu: Function0<*>,
    onReply: Function0<*>,
    onStickerPreview: Function1<*, *>,
    highlighted: Boolean,
    selected: Boolean,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer,
    force: Int,
): Any? {
    // The typed callbacks are rebuilt from the untyped function parameters. The Function0 ones are
    // wrapped in lambdas, and the two Function1 ones are cast.
    val row: @Composable () -> Unit = {
        MessageRow(
            msg, isGroup, enterElapsedMs, store, onOpenMedia as (MediaRef) -> Unit, { onRetry() }, { onCancel() },
            { onMenu() }, { onReply() }, onStickerPreview as (String) -> Unit, highlighted, selected,
        )
    }
    (row as (Composer, Int) -> Unit)(composer, force)
    return Unit
}

/** Ссылка с видео — в «Загрузки» через задачу скачивания сервера. */
private fun downloadVideo(graph: AppGraph, ctx: Context, scope: CoroutineScope, url: String, notice: MutableState<String?>) {
    // The notice is set before the coroutine starts, so the toast appears at once.
    notice.value = "Скачиваем видео…"
    scope.launch {
        // Holds the finished job's JSON so DownloadVideoSaver can read it.
        val job = Ref.ObjectRef<JsonObject?>()
        runCatching {
            // A missing job id fails the whole download with the generic message.
            var j = graph.api.startMediaFetch(url, "video")
            val id = j.downloadVideoString("id") ?: throw IOException("Не удалось скачать видео")
            // Polls once a second until the status is done, error or failed.
            while (j.downloadVideoString("status") !in setOf("done", "error", "failed")) {
                delay(1_000)
                j = graph.api.mediaFetchJob(id)
            }
            // Any end state other than done fails, with the job's error text when it has one.
            if (j.downloadVideoString("status") != "done") throw IOException(j.downloadVideoString("error") ?: "Не удалось скачать видео")
            job.element = j
            // Falls back to "video.mp4" when the job gives no file name.
            val name = j.downloadVideoString("file_name") ?: "video.mp4"
            // The video is first downloaded into the app cache under the job id, then handed to
            // the saver, then the temporary file is deleted.
            val tmp = File(ctx.cacheDir, "video-$id")
            graph.api.mediaFetchFile(id, tmp)
            DownloadVideoSaver(ctx, tmp, name, job).save()
            tmp.delete()
        }.onSuccess { notice.value = "Видео сохранено в «Загрузки»" }
            .onFailure { notice.value = it.message ?: "Не удалось скачать видео" }
    }
}

/** Меню → «Изменить»: текст в строку ввода, ответ снят, меню закрыто. */
internal fun onMenuEdit(
    item: ChatItem,
    editing: MutableState<ChatItem?>,
    draft: MutableState<String>,
    replyTo: MutableState<ChatItem?>,
    menuFor: MutableState<ChatItem?>,
): Any? {
    // Entering edit mode fills the draft with the message text and drops any reply, since the send
    // path reads both states.
    editing.value = item
    draft.value = item.text
    replyTo.value = null
    menuFor.value = null
    return null
}

/** Меню → «Удалить у себя / у всех». */
internal fun onMenuDelete(
    item: ChatItem,
    menuFor: MutableState<ChatItem?>,
    scope: CoroutineScope,
    graph: AppGraph,
    conversationId: String,
    notice: MutableState<String?>,
    forAll: Boolean,
): Any? {
    // The menu closes even for a message with no server id, which then gets nothing else.
    menuFor.value = null
    val id = item.serverId ?: return null
    // Returns the launched Job, or null when there was no server id.
    return scope.launch { DeleteSingleMessage(graph, conversationId, id, forAll, notice).perform() }
}

/** Выбран чат для пересылки одного сообщения. */
internal fun onForwardOneTarget(
    scope: CoroutineScope,
    forwardOne: MutableState<ChatItem?>,
    graph: AppGraph,
    item: ChatItem,
    conversationId: String,
    notice: MutableState<String?>,
    targetId: String,
): Any? {
    // The sheet closes before the forward starts; the item was captured by the caller.
    forwardOne.value = null
    return scope.launch(block = ForwardOneToChat(graph, item, conversationId, targetId, notice))
}

/** Выбран чат для пересылки выбранных сообщений; выбор снимается. */
internal fun onForwardAllTarget(
    scope: CoroutineScope,
    forwarding: MutableState<List<ChatItem>?>,
    selected: MutableState<Set<String>>,
    graph: AppGraph,
    conversationId: String,
    notice: MutableState<String?>,
    targetId: String,
): Any? {
    // The list is taken before clearing the state, so the launched forward keeps it after the
    // sheet and the selection are reset.
    val list = forwarding.value ?: return null
    forwarding.value = null
    selected.value = emptySet()
    return scope.launch(block = ForwardAllToChat(list, graph, conversationId, targetId, notice))
}

/** Звонок из шапки: с разрешением на микрофон сразу, иначе сначала спросить его. */
@Suppress("UNUSED_PARAMETER")
internal fun onHeaderCall(
    conversationId: String,
    askMic: MutableState<Boolean>,
    scope: CoroutineScope,
    graph: AppGraph,
    context: Context,
    notice: MutableState<String?>,
): Any? {
    // A granted microphone starts the call at once. Otherwise the askMic flag makes the screen's
    // effect launch the permission prompt.
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        graph.calls.startOutgoing(conversationId, false)
    } else {
        askMic.value = true
    }
    return null
}

/** Выбрана папка для «Сохранить как…»: все вложения сообщения туда. */
internal fun onUriResult(
    refs: MutableState<List<MediaRef>?>,
    scope: CoroutineScope,
    graph: AppGraph,
    context: Context,
    notice: MutableState<String?>,
    tree: Uri,
): Any? {
    // Nothing happens if the pending list was already cleared. Otherwise it is cleared before
    // saving, so a repeated result cannot save twice.
    val list = refs.value ?: return null
    refs.value = null
    return scope.launch { saveMedia(list, graph, context, tree, notice) }
}

/** Выбран файл для «Сохранить как…» одного вложения. */
internal fun onPickedUri(
    scope: CoroutineScope,
    ref: MutableState<MediaRef?>,
    graph: AppGraph,
    context: Context,
    notice: MutableState<String?>,
    uri: Uri,
): Any? {
    // The pending ref is taken and cleared before copying from the media store's file into the
    // picked document.
    val r = ref.value ?: return null
    ref.value = null
    return scope.launch {
        // Any failure while copying becomes the single "Не удалось сохранить" notice.
        notice.value = runCatching { copyFileToUri(context, uri, graph.media.file(r)) }
            .fold({ "Сохранено" }, { "Не удалось сохранить" })
    }
}
