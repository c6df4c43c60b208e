/*
 * Asks the voice service to have the given member start a stream, then shows a toast naming the
 * member by title or giving the failure message.
 */
package ru.garveto.next.ui

import android.content.Context
import java.util.concurrent.CancellationException
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.UserPublic

internal suspend fun requestVoiceMemberStream(
    graph: AppGraph,
    user: UserPublic,
    context: Context,
) {
    // Any exception except cancellation becomes a toast; cancellation is rethrown so the caller's
    // coroutine still stops.
    runCatching { graph.voice.requestStream(user.id) }
        .onSuccess {
            toast(context, "Попросили ${user.title} включить трансляцию")
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            toast(context, (error as? ApiException)?.message ?: "Не удалось попросить")
        }
}
