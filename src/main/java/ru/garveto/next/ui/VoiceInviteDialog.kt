/*
 * Shows a modal dialog that invites chosen people to a voice channel, by call or by text. The
 * candidate list is loaded once per conversation into local state. The chosen ids, the mode and
 * the message text live in remembered states that are passed, together with the sending and error
 * states, to sendVoiceInvite. The back key and the dimmed backdrop's tap handler both lead to
 * onClose.
 */
package ru.garveto.next.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.InviteCandidate

/** Приглашение в голосовой канал звонком или текстом: выбор людей, текст, отправка. */
@Composable
internal fun VoiceInviteDialog(graph: AppGraph, conversationId: String, onClose: () -> Unit) {
    val context = LocalContext.current
    // Тосты и запись состояния — на главном потоке, после ответа сервера тоже.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Holds one of the two strings "call" or "text". The mode buttons set it, and the message
    // field is shown only in "text" mode.
    val mode = remember { mutableStateOf("call") }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // An empty string here means there is no error.
    val error = remember { mutableStateOf("") }
    // null until the list loads. orEmpty below renders an empty list both while loading and after
    // a failed load.
    var candidates by remember { mutableStateOf<List<InviteCandidate>?>(null) }
    LaunchedEffect(conversationId) {
        // A failure leaves candidates null and shows the ApiException message, or the fallback
        // text.
        runCatching { graph.api.inviteCandidates(conversationId) }
            .onSuccess { candidates = it }
            .onFailure { error.value = (it as? ApiException)?.message ?: "Не удалось загрузить список" }
    }
    OverlayHost.Show {
        BackHandler(onBack = onClose)
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(Unit) { detectVoiceInviteDialogCloseTap(onClose) },
            contentAlignment = Alignment.Center,
        ) {
            Column(
                Modifier
                    .padding(16.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(Palette.panel)
                    .border(1.dp, UiTokens.hairline, RoundedCornerShape(22.dp))
                    .pointerInput(Unit) { detectVoiceInviteDialogNoOpTap() }
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Пригласить в канал", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected semantics lets accessibility services announce which mode is
                    // active, since both buttons look the same.
                    MemberMenuButton("Звонком", Modifier.weight(1f).semantics { this.selected = mode.value == "call" }) { mode.value = "call" }
                    MemberMenuButton("Текстом", Modifier.weight(1f).semantics { this.selected = mode.value == "text" }) { mode.value = "text" }
                }
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // Rows are keyed by candidate id, so the highlight stays with the person if
                    // the list changes.
                    items(candidates.orEmpty(), key = { it.id }) { c ->
                        val on = c.id in selected.value
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (on) VoiceTokens.actionOn else Color.Transparent)
                                .semantics { this.selected = on }
                                .clickable { selected.value = if (on) selected.value - c.id else selected.value + c.id }
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Avatar(c.avatarUrl, c.title, graph.session.current(), 32.dp, online = c.online)
                            Text(c.title, Modifier.weight(1f), color = Palette.text, fontSize = 14.sp, maxLines = 1)
                            // currentlyJoined is checked first, so a user who is both joined and
                            // online is labelled "в канале".
                            val note = when {
                                c.currentlyJoined -> "в канале"
                                c.online -> "в сети"
                                else -> ""
                            }
                            Text(note, color = Palette.muted, fontSize = 12.sp)
                        }
                    }
                }
                if (mode.value == "text") {
                    BasicTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        textStyle = TextStyle(color = UiTokens.fieldText, fontSize = 14.sp),
                        cursorBrush = SolidColor(Palette.text),
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(1.dp, UiTokens.hairlineStrong, RoundedCornerShape(12.dp))
                            .padding(10.dp),
                        decorationBox = { inner ->
                            if (text.value.isEmpty()) Text("Сообщение", color = Palette.muted, fontSize = 14.sp)
                            inner()
                        },
                    )
                }
                if (error.value.isNotEmpty()) Text(error.value, color = VoiceTokens.hangup, fontSize = 12.sp)
                // Disabled while nothing is selected or while a send is running, which blocks a
                // second submit.
                MemberMenuButton(
                    if (sending.value) "Отправляем…" else "Пригласить",
                    Modifier.fillMaxWidth(),
                    enabled = selected.value.isNotEmpty() && !sending.value,
                ) {
                    // sending is raised and the old error cleared before launch; sendVoiceInvite
                    // gets the state holders themselves along with onClose.
                    sending.value = true
                    error.value = ""
                    scope.launch { sendVoiceInvite(graph, conversationId, mode, selected, text, context, onClose, sending, error) }
                }
            }
        }
    }
}
