package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatItem
import ru.garveto.next.chat.ChatRepository

/**
 * Binds a VoiceController to one conversation; the four states are handed on in fixed order: the
 * draft text, the message being edited, the message replied to and the notice.
 */
class VoiceAction(
    val controller: VoiceController,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val conversationId: String,
    val draft: MutableState<String>,
    val editing: MutableState<ChatItem?>,
    val replyTo: MutableState<ChatItem?>,
    val notice: MutableState<String?>
) : () -> Any? {
    override fun invoke(): Any? {
        return onVoiceAction(controller, scope, graph, conversationId, draft, editing, replyTo, notice)
    }
}

/**
 * The composer's send button: a recorded voice message or video note goes first; otherwise the
 * text goes as an edit of [editing] or as a new message replying to [replyTo].
 */
internal fun onVoiceAction(
    voice: VoiceController,
    scope: CoroutineScope,
    graph: AppGraph,
    conversationId: String,
    draft: MutableState<String>,
    editing: MutableState<ChatItem?>,
    replyTo: MutableState<ChatItem?>,
    notice: MutableState<String?>,
) {
    if (voice.draft != null) {
        voice.send()
        return
    }
    val text = draft.value.trim()
    if (text.isEmpty()) return
    val target = editing.value?.serverId
    if (target != null) {
        scope.launch { EditMessageAction(graph, conversationId, target, text, editing, draft, notice).perform() }
        return
    }
    when (val result = graph.chats.sendText(conversationId, text, replyTo.value)) {
        is ChatRepository.SendResult.Queued -> { draft.value = ""; replyTo.value = null; notice.value = null }
        is ChatRepository.SendResult.Refused -> notice.value = result.reason.ifEmpty { null }
    }
}
