/*
 * Copies a picked sound off the main thread, then passes the cached file with its mime type and
 * label to openTrim. Any failure clears the status text and shows a toast, and busy is cleared on
 * every path.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

/** Copy the picked file into the cache, then hand it to the trim step. */
internal suspend fun pickAndTrim(
    mime: String,
    label: String,
    context: Context,
    uri: Uri,
    graph: AppGraph,
    status: MutableState<String>,
    trimming: MutableState<Pair<Pcm, String>?>,
    busy: MutableState<Boolean>,
) {
    try {
        val file = withContext(Dispatchers.IO) { copyPickedFile(context, uri) }
        openTrim(graph, context, status, trimming, file, mime, label)
    } catch (e: Exception) {
        status.value = ""
        // The exception's own message is shown when it has one, otherwise a fixed fallback text.
        Toast.makeText(context, (e as? ApiException)?.message ?: e.message ?: "Не удалось подготовить звук", Toast.LENGTH_LONG).show()
    } finally {
        busy.value = false
    }
}
