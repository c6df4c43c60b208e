/*
 * Callable object that forwards each invocation to the voice controller's stop.
 */
package ru.garveto.next.ui

internal class VideoNoteFullscreenStop(private val voice: VoiceController) : () -> Unit {
    override fun invoke() {
        voice.stop()
    }
}
