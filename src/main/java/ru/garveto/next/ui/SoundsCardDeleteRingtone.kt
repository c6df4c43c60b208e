/*
 * Deletes a ringtone preset through the API, then confirms and refreshes the sound list.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import ru.garveto.next.AppGraph
import ru.garveto.next.data.NotificationSounds
import ru.garveto.next.data.SoundPreset

suspend fun soundsCardDeleteRingtone(graph: AppGraph, preset: SoundPreset, context: Context, sounds: MutableState<NotificationSounds?>) {
    // On success the toast comes before the reload; on failure the sound state is not reloaded.
    runCatching { graph.api.deleteRingtone(preset.id) }.onSuccess { soundsCardToast(context, "Звук удалён"); soundsCardReload(context, graph, sounds) }.onFailure { soundsCardToast(context, "Не удалось удалить звук") }
}
