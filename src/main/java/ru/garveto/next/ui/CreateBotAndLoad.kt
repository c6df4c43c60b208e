/*
 * Creates a bot from the trimmed name and webhook fields. On success it clears both fields, copies
 * the new token with an announcement, and reloads the bot list. On failure it toasts the API
 * message, or a fallback for any other error.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.BotOut

internal suspend fun createBotAndLoad(
    graph: AppGraph,
    nameState: MutableState<String>,
    webhookState: MutableState<String>,
    context: Context,
    botsState: MutableState<List<BotOut>?>,
) {
    runCatching {
        // A webhook that is blank after trimming is sent as null.
        graph.api.createBot(
            nameState.value.trim(),
            webhookState.value.trim().ifEmpty { null },
        )
    }.onSuccess { created ->
        setBotName(nameState, "")
        setBotWebhook(webhookState, "")
        copyBotToken(context, created.token, announce = true)
        // If the reload fails, null is stored as the list.
        val list = runCatching { graph.api.bots() }.getOrNull()
        setBots(botsState, list)
    }.onFailure { e ->
        val msg = (e as? ApiException)?.message ?: "Не удалось создать бота"
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
