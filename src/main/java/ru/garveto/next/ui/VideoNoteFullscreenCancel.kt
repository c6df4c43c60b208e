/*
 * Callable object that forwards each invocation to voice.cancel.
 */
package ru.garveto.next.ui

internal class VideoNoteFullscreenCancel(private val voice: VoiceController) : () -> Unit {
    override fun invoke() {
        voice.cancel()
    }
}
