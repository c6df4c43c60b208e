/*
 * Adds user u to a conversation through the API, then updates the caller's Compose state: it
 * closes the adding form, clears the username field, reloads the members and resyncs the chats.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.Conversation
import ru.garveto.next.data.UserPublic

/** Добавить участника по username. */
suspend fun addGroupMember(
    graph: AppGraph,
    conversation: Conversation,
    u: String,
    context: Context,
    adding: MutableState<Boolean>,
    username: MutableState<String>,
    members: MutableState<List<UserPublic>?>,
) {
    // runCatching catches any error from addMember, so a failure ends in the toast below and
    // leaves adding, username and members unchanged.
    runCatching { graph.api.addMember(conversation.id, u) }.onSuccess {
        Toast.makeText(context, "Участник добавлен", Toast.LENGTH_SHORT).show()
        adding.value = false
        username.value = ""
        // Обновляем список участников; при ошибке оставляем прежний.
        members.value = runCatching { graph.api.participants(conversation.id) }.getOrNull()
            ?: members.value
        graph.chats.resync()
    }.onFailure {
        Toast.makeText(context, (it as? ApiException)?.message ?: "Не получилось", Toast.LENGTH_LONG).show()
    }
}
