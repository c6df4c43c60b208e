/*
 * Fetches a video note's file, then stores it and turns playback on through two small state
 * setters.
 */
package ru.garveto.next.ui

import androidx.compose.runtime.MutableState
import java.io.File
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore

/** Downloads a video note and starts playback. */
internal suspend fun loadVideoNote(
    store: MediaStore,
    ref: MediaRef,
    file: MutableState<File?>,
    playing: MutableState<Boolean>,
) {
    // A failed fetch is swallowed silently and leaves both states unchanged, unlike the file-row
    // download, which toasts.
    runCatching { store.file(ref = ref) }.onSuccess {
        setVideoNoteFile(file, it)
        setVideoNotePlaying(playing, true)
    }
}

internal fun setVideoNoteFile(state: MutableState<File?>, file: File) { state.value = file }

internal fun setVideoNotePlaying(state: MutableState<Boolean>, playing: Boolean) { state.value = playing }
