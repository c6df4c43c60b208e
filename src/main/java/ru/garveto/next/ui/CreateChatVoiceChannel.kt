/*
 * Creates a voice channel through the API. On success it resyncs the chats, shows a toast and
 * passes the returned string to onCreated; otherwise it shows the ApiException message or a
 * fallback.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast

import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

suspend fun createChatVoiceChannel(
    graph: AppGraph,
    title: String,
    secret: Boolean,
    context: Context,
    onCreated: (String) -> Unit,
) {
    runCatching { graph.api.createVoiceChannel(title, secret) }.onSuccess {
        graph.chats.resync()
        Toast.makeText(context, "Канал \"$title\" создан", Toast.LENGTH_SHORT).show()
        onCreated(it)
    }.onFailure {
        Toast.makeText(context, (it as? ApiException)?.message ?: "Не получилось", Toast.LENGTH_LONG).show()
    }
}
