package ru.garveto.next.ui

import android.content.Context

import kotlinx.coroutines.CoroutineScope

import ru.garveto.next.AppGraph

/**
 * Adapts the picker callback by forwarding every captured value, plus the picked uris, unchanged
 * to onMediaPicked.
 */
class MediaPickedLambda(
    val onPicked: (List<*>) -> Unit,
    val scope: CoroutineScope,
    val onFallback: () -> Unit,
    val context: Context,
    val graph: AppGraph,
    val conversationId: String,
    val caption: () -> String,
) : (List<*>) -> Unit {
    override fun invoke(uris: List<*>) {
        onMediaPicked(onPicked, scope, onFallback, context, graph, conversationId, caption, uris)
    }
}
