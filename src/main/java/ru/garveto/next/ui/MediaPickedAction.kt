/*
 * Sends picked media to a conversation. The action object forwards the picker list to
 * onMediaPicked. That function copies the Uris on the IO dispatcher through prepareUris, then
 * sends them through sendPrepared on the launching scope's dispatcher.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ru.garveto.next.AppGraph
import ru.garveto.next.chat.ChatRepository
import ru.garveto.next.media.OutgoingFile

class MediaPickedAction(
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

/**
 * Picked files are copied in the background and sent with the caption read at send time; [onPicked]
 * gets the files that went, [onFallback] runs when none could be sent.
 */
fun onMediaPicked(
    onPicked: (List<*>) -> Unit,
    scope: CoroutineScope,
    onFallback: () -> Unit,
    context: Context,
    graph: AppGraph,
    conversationId: String,
    caption: () -> String,
    uris: List<*>,
) {
    // An empty list launches nothing and calls neither callback.
    if (uris.isEmpty()) return
    scope.launch {
        val prepared = ArrayList<OutgoingFile>()
        // Items that are not Uri are dropped and files that fail are skipped, so prepared can be
        // shorter than uris.
        withContext(Dispatchers.IO) { prepareUris(uris.filterIsInstance<Uri>(), prepared, context, Ref.ObjectRef()) }
        // Only a Queued result counts as sent; an empty prepared list falls back without trying to
        // send.
        val sent = prepared.isNotEmpty() && sendPrepared(graph, conversationId, prepared, caption) is ChatRepository.SendResult.Queued
        if (sent) onPicked(prepared) else onFallback()
    }
}
