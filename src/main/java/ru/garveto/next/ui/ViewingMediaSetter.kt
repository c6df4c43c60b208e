/*
 * Returns a callback that stores each received media reference as the one being viewed.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import ru.garveto.next.media.MediaRef

fun viewingMediaSetter(viewing: MutableState<MediaRef?>): (MediaRef) -> Unit = {
    viewing.value = it
}
