/*
 * Returns a callback that stores each given sticker string as the one to preview.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState

fun previewStickerSetter(previewSticker: MutableState<String?>): (String) -> Unit = {
    previewSticker.value = it
}
