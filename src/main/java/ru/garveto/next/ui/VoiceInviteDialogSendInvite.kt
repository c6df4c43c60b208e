/*
 * Sends a voice invite for a conversation using the current mode, the selected ids and the trimmed
 * text, then reports the result. On success it shows a long toast with the sent and delivered
 * counts and calls onClose. On failure it clears the sending flag and sets an error message.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import java.util.concurrent.CancellationException
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

internal suspend fun sendVoiceInvite(
    graph: AppGraph,
    conversationId: String,
    mode: MutableState<String>,
    selected: MutableState<Set<String>>,
    text: MutableState<String>,
    context: Context,
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Any exception from the request goes to onFailure instead of propagating; a cancellation
    // comes through.
    runCatching {
        graph.api.inviteToVoice(
            conversationId,
            mode.value,
            selected.value.toList(),
            text.value.trim(),
        )
    }.onSuccess { sent ->
        Toast.makeText(
            context,
            "${if (mode.value == "call") "Звонковое" else "Текстовое"} приглашение отправлено: ${sent.sent}. Онлайн сейчас: ${sent.delivered}.",
            Toast.LENGTH_LONG,
        ).show()
        onClose()
    }.onFailure {
        if (it is CancellationException) throw it
        sending.value = false
        // Only an ApiException's message reaches the user; any other error, or a null message,
        // falls back to the generic text.
        error.value = (it as? ApiException)?.message ?: "Не удалось отправить"
    }
}
