package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import ru.garveto.next.media.StickerSetOut

// Helpers that read and write the state cells used by the sticker preview, the panel and
// the sticker views.

private var MutableState<StickerSetOut?>.previewSet: StickerSetOut?
    get() = value
    set(newValue) {
        // Assigning through this writes the state's value, so composables that read the cell
        // recompose, the same as writing value directly.
        value = newValue
    }

private var MutableState<String>.previewQuery: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.previewFlag: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<ImageBitmap?>.frameBitmap: ImageBitmap?
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Read-only, yet it also resolves on any MutableState<String?>, since that is a State<String?>.
 */
private val State<String?>.stickerLabel: String?
    get() = value

private var MutableState<List<StickerSetOut>>.setList: List<StickerSetOut>
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.text: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String?>.selection: String?
    get() = value
    set(newValue) {
        value = newValue
    }

/**
 * Same receiver type as selection, so either name reads the same cell it is called on.
 */
private var MutableState<String?>.name: String?
    get() = value
    set(newValue) {
        value = newValue
    }
