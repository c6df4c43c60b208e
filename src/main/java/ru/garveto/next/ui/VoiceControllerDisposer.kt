package ru.garveto.next.ui

import androidx.compose.runtime.DisposableEffectResult

/** Cancels a recording that is still running when the effect is disposed. */
internal class VoiceControllerDisposer(private val controller: VoiceController) : DisposableEffectResult {
    /**
     * Only a recording still in progress is cancelled on disposal.
     */
    override fun dispose() {
        if (controller.recording) controller.cancel()
    }
}
