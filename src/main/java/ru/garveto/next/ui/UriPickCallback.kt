/*
 * Adapts onUriPicked to a one-argument Uri function, so a picker can call it as a plain callback.
 * The six captured values stay fixed for each instance.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.garveto.next.AppGraph

// Forwards a picked Uri together with the captured screen state to onUriPicked.
internal class UriPickCallback(
    private val context: Context,
    private val scope: CoroutineScope,
    private val bellName: MutableState<String>,
    private val graph: AppGraph,
    private val pcm: MutableState<Pcm?>,
    private val err: MutableState<String?>,
) : (Uri) -> Any? {
    /**
     * Arguments go in onUriPicked's parameter order with the Uri last, and its result is returned
     * unchanged.
     */
    override fun invoke(uri: Uri): Any? = onUriPicked(
        context,
        scope,
        bellName,
        graph,
        pcm,
        err,
        uri
    )
}
