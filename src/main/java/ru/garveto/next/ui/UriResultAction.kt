package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.garveto.next.AppGraph
import ru.garveto.next.media.MediaRef

class UriResultAction(
    val refs: MutableState<List<MediaRef>?>,
    val scope: CoroutineScope,
    val graph: AppGraph,
    val context: Context,
    val notice: MutableState<String?>
) : (Uri) -> Any? {
    /**
     * Captures the same values as PickedUriAction, with refs and scope in swapped order, and
     * calls onUriResult.
     */
    override fun invoke(uri: Uri): Any? {
        return onUriResult(refs, scope, graph, context, notice, uri)
    }
}
