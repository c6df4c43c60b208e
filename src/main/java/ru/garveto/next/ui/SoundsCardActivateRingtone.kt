/*
 * Makes a sound preset the active ringtone through the API, then reloads the sound list.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.garveto.next.AppGraph
import ru.garveto.next.data.NotificationSounds
import ru.garveto.next.data.SoundPreset

suspend fun soundsCardActivateRingtone(graph: AppGraph, preset: SoundPreset, context: Context, sounds: MutableState<NotificationSounds?>) {
    // Cancellation is rethrown so the coroutine still stops; any other failure only shows a toast
    // and leaves the sound state unchanged.
    runCatching { graph.api.activateRingtone(preset.id) }.onSuccess { soundsCardReload(context, graph, sounds) }.onFailure { if (it is CancellationException) throw it; soundsCardToast(context, "Не удалось выбрать звук") }
}
