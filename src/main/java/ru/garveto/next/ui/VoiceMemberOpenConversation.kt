/*
 * Opens a direct conversation with the given voice member through the API. On success it first
 * runs onClose, then navigates by passing the new conversation's id to onOpenConversation; on
 * failure it shows the API error message or a fallback text.
 */
package ru.garveto.next.ui

import android.content.Context
import java.util.concurrent.CancellationException
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.UserPublic

internal suspend fun openVoiceMemberConversation(
    graph: AppGraph,
    user: UserPublic,
    onClose: () -> Unit,
    onOpenConversation: (String) -> Unit,
    context: Context,
) {
    // runCatching also catches coroutine cancellation, so onFailure rethrows it below rather than
    // showing a toast.
    runCatching { graph.api.openDirect(user.username) }
        .onSuccess { conversation ->
            onClose()
            onOpenConversation(conversation.id)
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            toast(context, (error as? ApiException)?.message ?: "Не удалось открыть чат")
        }
}
