/*
 * Callable object whose every invocation just calls cancel on the voice controller.
 */
package ru.garveto.next.ui

internal class VideoNoteFullscreenCancelTap(private val voice: VoiceController) : () -> Unit {
    override fun invoke() {
        voice.cancel()
    }
}
