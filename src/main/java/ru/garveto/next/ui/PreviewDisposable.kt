package ru.garveto.next.ui

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Release the preview player when the screen leaves composition. */
class PreviewDisposable(private val preview: MutableState<MediaPlayer?>) : DisposableEffectResult {
    override fun dispose() {
        // With no preview player created, there is nothing to release.
        preview.value?.release()
    }
}
