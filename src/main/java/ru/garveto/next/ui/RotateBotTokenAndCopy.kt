/*
 * Requests a new token for the bot's id and copies it without an announcement. On any failure it
 * shows the API error message, or a generic fallback, in a long Toast.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast

import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.BotOut

internal suspend fun rotateBotTokenAndCopy(
    graph: AppGraph,
    bot: BotOut,
    context: Context,
) {
    runCatching { graph.api.rotateBotToken(bot.id) }
        .onSuccess { token -> copyBotToken(context, token, announce = false) }
        .onFailure { e ->
            val msg = (e as? ApiException)?.message ?: "Не удалось"
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
}
