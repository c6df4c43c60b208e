/*
 * Binds a scope, a media ref state, the graph, a context and a notice so a picked Uri goes
 * straight to onPickedUri.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.media.MediaRef

class PickedUriAction(
    val scope: CoroutineScope,
    val ref: MutableState<MediaRef?>,
    val graph: AppGraph,
    val context: Context,
    val notice: MutableState<String?>
) : (Uri) -> Any? {
    override fun invoke(uri: Uri): Any? {
        // The Uri is passed last, after the five captured values.
        return onPickedUri(scope, ref, graph, context, notice, uri)
    }
}
