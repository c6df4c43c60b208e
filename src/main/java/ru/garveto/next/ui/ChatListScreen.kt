/*
 * Builds the chat list screen in Jetpack Compose. It has a top card for the signed-in user with
 * search, mic, sound and settings buttons, a row for the chat of the active voice channel, a
 * "ЧАТЫ" header with a "+" button, a key banner while the encryption key is not ready, and a lazy
 * list of conversations. ChatListScreen collects its inputs from flows on graph and recomposes
 * when they change. The long-press state is held in remembered MutableState objects. These objects
 * are passed whole into the list item content, and the delete sheet above the list reads the same
 * state. ConversationRowView draws one conversation line, and the private helpers draw the icon
 * buttons and the banner.
 */
package ru.garveto.next.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ConversationRow
import ru.garveto.next.data.Conversation
import ru.garveto.next.data.KeyState

// Без отступов шрифта и с центрированием в строке — текст ложится плотно.
private val tightLines = TextStyle(
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both,
    ),
)

/**
 * onOpen receives a conversation id. The voice row and the list items both open chats through it.
 * onSearch and onSettings default to no-ops, so callers can leave them out.
 */
@Composable
fun ChatListScreen(
    graph: AppGraph,
    onOpen: (String) -> Unit,
    onSearch: () -> Unit = {},
    onSettings: () -> Unit = {},
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. While the
    // screen is in the background these values stay at their last collected state.
    val chats by graph.chats.rows.collectAsStateWithLifecycle()
    val connected by graph.socket.connected.collectAsStateWithLifecycle()
    val keyState by graph.session.keyState.collectAsStateWithLifecycle()
    // The user State object is kept whole, not only read through the delegate, because it is
    // handed to ChatListItemContent. The item content can then read the current user itself.
    val userState = graph.session.user.collectAsStateWithLifecycle()
    val user by userState
    val context = LocalContext.current
    val voice by graph.voice.state.collectAsStateWithLifecycle()
    // remember keeps one HoldHaptics for the life of this composition. It is built from the
    // application context rather than the composition's context.
    val haptics = remember { HoldHaptics(context.applicationContext) }
    // The state objects, not their values, are passed on to ChatListItemContent. The var delegates
    // below let this function read them and reset the sheet flag.
    val actionsChatState = remember { mutableStateOf<Conversation?>(null) }
    var actionsChat by actionsChatState
    val deleteSheetOpenState = remember { mutableStateOf(false) }
    var deleteSheetOpen by deleteSheetOpenState
    val notImplemented = remember(context) {
        { Toast.makeText(context, "Появится на следующих этапах", Toast.LENGTH_SHORT).show() }
    }
    // The id comes from a plain call rather than a collected flow. It is passed as the avatar
    // token for the top card and the voice row.
    val currentUserId = graph.session.current()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ListTokens.sidebarBg)
            .statusBarsPadding(),
    ) {
        // Верхняя карточка: аватар, имя, кнопки звука и настройки.
        Row(modifier = Modifier.fillMaxWidth().padding(start = ListTokens.sidePadding.dp, top = 10.dp, end = ListTokens.sidePadding.dp).clip(RoundedCornerShape(ListTokens.topCardRadius.dp))
                .padding(ListTokens.topCardPadding.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            // With no user yet, the name is empty. While the socket is disconnected, the handle
            // line shows "Соединение…" in place of the username. When connected with a null
            // username, the handle is just "@".
            val meName = user?.title ?: ""
            val meHandle = if (connected) "@${user?.username ?: ""}" else "Соединение…"
            val meUser = user
            // The placeholder seed and avatar URL come from the same user snapshot as the name. If
            // the user is null, both are null.
            Avatar(url = meUser?.avatarUrl, title = meName, token = currentUserId, size = ListTokens.meAvatar.dp, seed = meUser?.placeholderSeed)
            Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = meName,
                    color = ListTokens.meName,
                    fontSize = 14.sp,
                    lineHeight = 18.2.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = meHandle,
                    color = ListTokens.meHandle,
                    fontSize = 11.sp,
                    lineHeight = 14.3.sp,
                    maxLines = 1,
                )
            }
            // The mic and sound flows are collected inside this row. A muted flag swaps the icon
            // for the "off" drawable, flips the label to the "turn on" wording and sets active, so
            // IconButtonWeb fills the button background.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                IconButtonWeb(icon = WebIcons.search, label = "Поиск", onClick = onSearch)
                val voiceMicMuted by graph.voice.micMuted.collectAsStateWithLifecycle()
                val voiceSoundMuted by graph.voice.soundMuted.collectAsStateWithLifecycle()
                IconButtonWeb(
                    icon = if (voiceMicMuted) ImageVector.vectorResource(ru.garveto.next.R.drawable.ic_voice_mic_off) else WebIcons.mic,
                    label = if (voiceMicMuted) "Включить микрофон" else "Выключить микрофон",
                    onClick = graph.voice::toggleMic,
                    active = voiceMicMuted,
                )
                IconButtonWeb(
                    icon = if (voiceSoundMuted) ImageVector.vectorResource(ru.garveto.next.R.drawable.ic_voice_speaker_off) else WebIcons.speaker,
                    label = if (voiceSoundMuted) "Включить входящий звук" else "Выключить входящий звук",
                    onClick = graph.voice::toggleSound,
                    active = voiceSoundMuted,
                )
            }
            // The spacer keeps the settings button 10 dp apart from the three buttons before it.
            // Settings also uses a smaller icon and a larger corner radius than the defaults.
            Spacer(Modifier.width(10.dp))
            Box { IconButtonWeb(icon = WebIcons.settings, label = "Настройки", iconSize = 18.dp, radius = 9.dp, onClick = onSettings) }
        }
        // Чат активного голосового канала показывается отдельной строкой над списком.
        voice?.let { vs ->
            val convId = vs.conversationId
            // The voice row appears only when voice state is non-null and its conversation is in
            // the loaded chats. If the conversation is not loaded yet, nothing is drawn here. The
            // trailing lambda supplies the session action controls for that conversation.
            chats.firstOrNull { it.conversation.id == convId }?.let { vRow ->
                Box(modifier = Modifier.padding(horizontal = ListTokens.sidePadding.dp).padding(top = 8.dp)) {
                    VoiceChannelRow(
                        graph,
                        vRow,
                        currentUserId,
                        { onOpen(vRow.conversation.id) },
                        onOpen,
                    ) { VoiceSessionActions(graph, vRow.conversation.id, vRow.title) }
                }
            }
        }
        // The header row is fixed at 44 dp. The right end padding is smaller so the 32 dp "+" box
        // sits close to the edge.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(44.dp).padding(start = 14.dp, end = 4.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "ЧАТЫ",
                modifier = Modifier.weight(1f),
                color = ListTokens.sectionTitle,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.88.sp,
            )
            // The "+" box calls onSearch, the same callback as the search icon in the top card.
            Box(
                modifier = Modifier.width(32.dp).height(44.dp).clickable(onClick = onSearch),
                contentAlignment = Alignment.Center,
            ) {
                Text("+", color = Palette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Ongoing-звонок уже нарисован голосовым рядом над списком; не дублируем его обычной строкой.
        val activeVoiceConversationId = voice?.conversationId
        // When voice is null, the compared id is null and every row is kept. When the voice
        // conversation is not among the chats, the voice row is not drawn and nothing is filtered
        // out either.
        val chatRows = chats.filter { it.conversation.id != activeVoiceConversationId }
        // keyRequest is collected even when no banner is shown. A null keyState shows no banner,
        // and so does READY. Any other state shows the banner with the request action from graph.
        val keyRequest by graph.keyRequest.collectAsStateWithLifecycle()
        val bannerState = keyState?.takeIf { it != KeyState.READY }
        if (bannerState != null) {
            KeyBanner(bannerState, keyRequest, graph::requestKeyFromOtherDevice)
        }

        // A long press sets both actionsChat and deleteSheetOpen. The dismiss callback only resets
        // deleteSheetOpen, so the sheet stays composed with the last conversation. A null user
        // passes an empty id.
        actionsChat?.let { conversation ->
            DeleteChatSheet(graph, conversation, user?.id ?: "", deleteSheetOpen, { deleteSheetOpen = false }, {})
        }

        // The list fills the remaining height below the header and banner. The conversation rows
        // come first, then one extra item at the end.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by conversation id, so ids in chatRows must be unique; LazyColumn
            // rejects duplicate keys.
            // Голосовые каналы — строкой канала, остальные — строкой чата; долгое нажатие
            // открывает лист удаления, если чат можно удалить или покинуть.
            items(
                chatRows.size,
                key = ChatListItemKey({ (it as ConversationRow).conversation.id }, chatRows),
                contentType = ChatListItemContentType(ChatListNoContentType, chatRows),
            ) { index ->
                ChatListItemContent(chatRows, graph, userState, haptics, onOpen, actionsChatState, deleteSheetOpenState)(this, index)
            }
            // The trailing spacer is keyless and follows all conversation rows. It leaves 8 dp of
            // space after the last chat.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

/**
 * clip comes before background and clickable, so both the active fill and the touch feedback
 * follow the rounded radius. active only changes the background; the icon tint stays Palette.text.
 */
@Composable
private fun IconButtonWeb(
    icon: ImageVector,
    label: String,
    iconSize: Dp = ListTokens.icon.dp,
    radius: Dp = 8.dp,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier.width(ListTokens.iconButtonW.dp).height(ListTokens.iconButtonH.dp).clip(RoundedCornerShape(radius))
            .background(if (active) VoiceTokens.actionOn else Color.Transparent).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, contentDescription = label, modifier = Modifier.size(iconSize), tint = Palette.text) }
}

/**
 * The message is picked in order. A missing account key wins over any request status. Next, a null
 * request means the device has no key yet. Then the request status picks the text, and any status
 * not listed falls to the generic failure text.
 */
@Composable
private fun KeyBanner(keyState: KeyState, keyRequest: AppGraph.KeyRequestUi?, onRequest: () -> Unit) {
    // The caller already hides READY, and this return repeats that rule for any other caller.
    if (keyState == KeyState.READY) return
    val ui = keyRequest
    val text = when {
        keyState == KeyState.NO_ACCOUNT_KEY ->
            "У аккаунта нет ключа шифрования. Откройте сайт — он создаст ключ, — затем войдите здесь заново."
        ui == null ->
            "Личные чаты пока только для чтения: ключ шифрования ещё не на этом устройстве."
        // The verification code is shown so the user can compare it with the one on the other
        // device before allowing the transfer.
        ui.status == AppGraph.KeyRequestUi.Status.WAITING ->
            "Откройте Крачник на другом устройстве, где вы уже вошли, и разрешите передачу ключа. Код сверки там должен быть тот же: ${ui.code}"
        ui.status == AppGraph.KeyRequestUi.Status.DECLINED ->
            "Передачу ключа отклонили на другом устройстве."
        ui.status == AppGraph.KeyRequestUi.Status.EXPIRED ->
            "Запрос ключа устарел: за 10 минут его никто не подтвердил."
        else ->
            "Не удалось получить ключ с другого устройства."
    }
    // The request button is hidden when the account has no key at all, or while a request is
    // WAITING. It is shown with no request yet and after DECLINED, EXPIRED or a failure, so the
    // user can try again. Example: status EXPIRED with a missing key on this device gives
    // canRequest true.
    val canRequest = keyState != KeyState.NO_ACCOUNT_KEY &&
        ui?.status != AppGraph.KeyRequestUi.Status.WAITING
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = ListTokens.sidePadding.dp, vertical = 6.dp)
            .background(Palette.panel2, RoundedCornerShape(12.dp))
            .border(1.dp, Palette.border, RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(text, color = Palette.text, fontSize = 13.sp)
        if (canRequest) {
            TextButton(
                onClick = onRequest,
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("Запросить ключ")
            }
        }
    }
}

/**
 * currentUserId is only the avatar token. myId is used to find the peer whose placeholder seed
 * colors the avatar. onLongClick defaults to a no-op.
 */
@Composable
internal fun ConversationRowView(
    row: ConversationRow,
    currentUserId: String?,
    myId: String?,
    onLongClick: () -> Unit = {},
    onClick: () -> Unit,
) {
    // hasUnread drives the bold title, the highlighted title, preview and time colors, and whether
    // the badge is drawn.
    val hasUnread = row.conversation.unreadCount > 0
    // A null myId, or a conversation with no peer for that id, gives a null seed.
    val placeholderSeed = myId?.let { row.conversation.peer(it) }?.placeholderSeed
    Row(
        modifier = Modifier.fillMaxWidth().height(ListTokens.rowHeight.dp).clip(RoundedCornerShape(10.dp))
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(url = row.avatarUrl, title = row.title, token = currentUserId, size = ListTokens.rowAvatar.dp, online = row.online, ring = true, seed = placeholderSeed)
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                row.title,
                fontSize = 15.sp,
                lineHeight = 18.sp,
                fontWeight = if (hasUnread) FontWeight.Bold else FontWeight.Medium,
                color = if (hasUnread) ListTokens.rowTitleUnread else ListTokens.rowTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = LocalTextStyle.current.merge(tightLines),
            )
            // The preview is picked by priority: typing, then the last message, then the
            // saved-space label, then online, then empty. Example: typing true with preview "hi"
            // shows "печатает…". When typing is false and the message is mine, it shows "Вы: hi".
            val preview = when {
                row.typing -> "печатает…"
                row.preview.isNotEmpty() -> if (row.previewMine) "Вы: ${row.preview}" else row.preview
                row.conversation.isSaved -> "Личное пространство"
                row.online -> "в сети"
                else -> ""
            }
            Text(
                preview,
                fontSize = 12.sp,
                lineHeight = 15.sp,
                color = if (hasUnread || row.typing) ListTokens.rowTitleUnread else ListTokens.rowSubtitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = LocalTextStyle.current.merge(tightLines),
            )
        }
        // Время и счётчик непрочитанных, выровненные по правому краю.
        Column(
            modifier = Modifier.padding(start = 10.dp).widthIn(min = 42.dp).height(44.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End,
        ) {
            // The time is drawn only for a sortAt after the epoch. A zero or negative value leaves
            // only the badge, or an empty column.
            if (row.sortAt.epochSecond > 0) {
                Text(
                    formatListStamp(row.sortAt),
                    fontSize = 11.sp,
                    color = if (hasUnread) ListTokens.rowTitleUnread else ListTokens.rowTime,
                )
            }
            // The badge is at least 20 dp wide and grows with its text. The 10 dp corner radius
            // makes a single digit a circle and longer counts a pill.
            if (hasUnread) {
                Box(
                    modifier = Modifier.widthIn(min = 20.dp).height(20.dp).background(ListTokens.unreadBg, RoundedCornerShape(10.dp)).padding(horizontal = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The count is capped in the text, not in the data. For example, 150 unread
                    // shows "99+" and 7 shows "7". softWrap false keeps "99+" on one line inside
                    // the badge.
                    Text(
                        if (row.conversation.unreadCount > 99) "99+" else row.conversation.unreadCount.toString(),
                        color = ListTokens.unreadText,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 11.sp,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            platformStyle = PlatformTextStyle(includeFontPadding = false),
                            lineHeightStyle = LineHeightStyle(
                                alignment = LineHeightStyle.Alignment.Center,
                                trim = LineHeightStyle.Trim.Both,
                            ),
                        ),
                    )
                }
            }
        }
    }
}
