package ru.garveto.next.ui

/** Function reference to [VoiceController.send]. */
@Suppress("FunctionName")
private fun VideoNoteSendReference(controller: VoiceController): () -> Unit = controller::send
