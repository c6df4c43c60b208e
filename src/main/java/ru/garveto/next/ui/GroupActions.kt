/*
 * Builds the Compose bottom sheets for chat actions: working out which delete or leave actions a
 * conversation allows, confirming them, listing and adding group members, and creating channels.
 * chatDeleteOptions is the one rule source: DeleteChatSheet picks its branch from it, and
 * GroupSheet reads its leave flag. Delete and leave actions go through deleteChatSheetRun, which
 * closes the sheet, runs the suspend call, then reports the result and resyncs the chat list.
 * GroupSheet reloads participants each time it opens, and CreateChatButtons shows its sheet only
 * while a channel kind is chosen.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.Conversation
import ru.garveto.next.data.UserPublic

/**
 * Checks run in order, so a saved conversation yields no options even if it is also direct. A
 * direct chat allows both deletes but no leave. In a group, only the owner may delete, and
 * everyone else may only leave. For example, ownerUserId "a" with myId "b" gives (false, false,
 * true). A null conversation or any other kind gets all false.
 */
fun chatDeleteOptions(c: Conversation?, myId: String): ChatDeleteOptions {
    c ?: return ChatDeleteOptions(false, false, false)
    if (c.isSaved) return ChatDeleteOptions(false, false, false)
    if (c.isDirect) return ChatDeleteOptions(deleteForMe = true, deleteForAll = true, leave = false)
    if (c.kind == "group") {
        val owner = c.ownerUserId == myId
        return ChatDeleteOptions(deleteForMe = owner, deleteForAll = owner, leave = !owner)
    }
    return ChatDeleteOptions(false, false, false)
}

/**
 * Stateless field, because the caller owns the text through value and onChange. While the value is
 * empty, the placeholder is drawn in the same Box beneath the input.
 */
@Composable
private fun SheetField(value: String, onChange: (String) -> Unit, placeholder: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(12.dp)).border(1.dp, Palette.border, RoundedCornerShape(12.dp))
        .padding(horizontal = 12.dp, vertical = 11.dp)) {
        if (value.isEmpty()) Text(placeholder, color = Palette.muted, fontSize = 14.sp)
        BasicTextField(value, onChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = Palette.text, fontSize = 14.sp), cursorBrush = SolidColor(Palette.text))
    }
}

@Composable
private fun SheetTitle(title: String, subtitle: String? = null) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        if (subtitle != null) Text(subtitle, color = Palette.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * onDismiss runs before the launch, so the sheet closes at once rather than after the request. On
 * success, the order is toast, then graph.chats.resync(), then onGone. Any failure, or an
 * ApiException with no message, falls back to the generic error text.
 */
private fun deleteChatSheetRun(
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    graph: AppGraph,
    onGone: () -> Unit,
    block: suspend () -> Unit,
    done: String,
) {
    onDismiss()
    scope.launch {
        runCatching { block() }
            .onSuccess {
                Toast.makeText(context, done, Toast.LENGTH_SHORT).show()
                graph.chats.resync()
                onGone()
            }
            .onFailure { e ->
                Toast.makeText(context, (e as? ApiException)?.message ?: "Не получилось", Toast.LENGTH_LONG).show()
            }
    }
}

@Composable
fun DeleteChatSheet(
    graph: AppGraph,
    conversation: Conversation,
    myId: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    onGone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, so the branch follows the current conversation and myId.
    val options = chatDeleteOptions(conversation, myId)
    val isGroup = conversation.kind == "group"
    val name = conversation.displayTitle(myId)

    AnimatedSheet(visible, onDismiss) {
        // chatDeleteOptions never sets deleteForMe and leave together, so branch order hides
        // nothing. If neither is set, as for a saved chat, only the cancel action appears.
        when {
            options.deleteForMe -> {
                SheetTitle(
                    if (isGroup) "Удалить группу" else "Удалить чат",
                    if (isGroup) "Группа «$name» пропадёт из вашего списка. Если в ней напишут, она вернётся без старых сообщений."
                    else "Переписка с $name пропадёт у вас. Если собеседник напишет снова, чат вернётся без старых сообщений.",
                )
                SheetAction("Удалить у себя") {
                    deleteChatSheetRun(
                        onDismiss, scope, context, graph, onGone,
                        { deleteChatForMe(graph, conversation) },
                        "Чат удалён у вас",
                    )
                }
                // The delete-for-all action exists only inside the deleteForMe branch. Under the
                // shown rules, the two flags are always set together.
                if (options.deleteForAll) {
                    SheetAction(
                        if (isGroup) "Удалить у всех участников"
                        else "Удалить и у собеседника",
                    ) {
                        deleteChatSheetRun(
                            onDismiss, scope, context, graph, onGone,
                            { deleteChatForAll(graph, conversation) },
                            "Чат удалён у всех",
                        )
                    }
                }
            }
            options.leave -> {
                SheetTitle("Выйти из группы", "Выйти из группы «$name»? Вернуться можно, только если вас снова пригласят.")
                SheetAction("Выйти") {
                    deleteChatSheetRun(
                        onDismiss, scope, context, graph, onGone,
                        { leaveChat(graph, conversation) },
                        "Вы вышли из группы",
                    )
                }
            }
        }
        // Cancel is outside the when, so it appears in every case.
        SheetAction("Отмена", onDismiss)
    }
}

@Composable
fun GroupSheet(
    graph: AppGraph,
    conversation: Conversation,
    myId: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    onLeave: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The states are kept as MutableState objects, not only as delegates, so addGroupMember can
    // update the form and member list after its request completes.
    val addingState = remember { mutableStateOf(false) }
    val usernameState = remember { mutableStateOf("") }
    val membersState = remember { mutableStateOf<List<UserPublic>?>(null) }
    var adding by addingState
    var username by usernameState
    var members by membersState

    // Keyed on visible, so each reopening clears the add form and refetches participants. If that
    // call throws, the list falls back to conversation.members. Hiding the sheet resets nothing.
    LaunchedEffect(visible) {
        if (visible) {
            adding = false
            username = ""
            members = runCatching { graph.api.participants(conversation.id) }.getOrNull()
                ?: conversation.members
        }
    }

    AnimatedSheet(visible, onDismiss) {
        // The member count subtitle is left out while members is still null.
        SheetTitle(conversation.displayTitle(myId), members?.let { "Участники: ${it.size}" })
        Column(
            Modifier.fillMaxWidth().heightIn(max = 300.dp).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (member in members ?: emptyList()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Avatar(
                        member.avatarUrl, member.title, graph.session.current(), 32.dp,
                        seed = member.placeholderSeed,
                    )
                    Column(Modifier.padding(start = 10.dp)) {
                        Text(member.title, color = Palette.text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("@${member.username}", color = Palette.muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
        }
        // adding switches between the single "add" button and the username form.
        if (!adding) {
            SheetAction("Добавить в группу") { adding = true }
        } else {
            SheetTitle("Добавить участника", "Введите username без @")
            // Input is cleaned as it is typed. For example, " @bob" becomes "bob", but only one
            // leading @ is removed.
            SheetField(username, { username = it.trim().removePrefix("@") }, "username")
            SheetAction("Добавить") {
                // An empty username does nothing and shows no message.
                val u = username.trim()
                if (u.isNotEmpty()) {
                    scope.launch {
                        addGroupMember(graph, conversation, u, context, addingState, usernameState, membersState)
                    }
                }
            }
        }
        // Shown only to a non-owner of a group. The sheet only dismisses and hands off to onLeave,
        // and performs no leave itself.
        if (chatDeleteOptions(conversation, myId).leave) {
            SheetAction("Выйти из группы") { onDismiss(); onLeave() }
        }
        SheetAction("Закрыть", onDismiss)
    }
}

@Composable
fun CreateChatButtons(graph: AppGraph, onCreated: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // A null kind hides the sheet. The gestures set it to "voice" or "secret", and also clear the
    // title and keyboard focus.
    var kind by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }

    Box(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp).heightIn(min = 38.dp)
            .clip(RoundedCornerShape(12.dp)).border(1.dp, Palette.border, RoundedCornerShape(12.dp))
            .pointerInput(Unit) {
                // Tap opens a voice channel sheet, long press a secret one.
                detectTapGestures(
                    onTap = { focus.clearFocus(); kind = "voice"; title = "" },
                    onLongPress = { focus.clearFocus(); kind = "secret"; title = "" },
                )
            }
            .padding(horizontal = 10.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text = "Создать", color = Palette.text, fontSize = 14.sp) }

    // Dismissing the sheet from outside resets kind, the same as the cancel action.
    AnimatedSheet(kind != null, { kind = null }) {
        val secret = kind == "secret"
        SheetTitle(
            if (secret) "Секретный канал" else "Создать канал",
            "Введите название",
        )
        // Input is capped at 80 characters as it is typed.
        SheetField(title, { title = it.take(80) }, "Название")
        SheetAction("Создать") {
            // An empty or blank title only shows a toast and keeps the sheet open.
            val finalTitle = title.trim()
            if (finalTitle.isEmpty()) Toast.makeText(context, "Введите название", Toast.LENGTH_SHORT).show()
            else {
                // The sheet closes before the create call starts. secret was read when the sheet
                // composed, so clearing kind does not change the value passed.
                kind = null
                scope.launch { createChatVoiceChannel(graph, finalTitle, secret, context, onCreated) }
            }
        }
        SheetAction("Отмена") { kind = null }
    }
}
