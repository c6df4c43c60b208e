/*
 * Binds tap gestures on a sound preset: a long press deletes it, and a tap makes it the active
 * ringtone.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.garveto.next.AppGraph
import ru.garveto.next.data.NotificationSounds
import ru.garveto.next.data.SoundPreset

suspend fun PointerInputScope.soundsCardTapGestures(scope: CoroutineScope, graph: AppGraph, preset: SoundPreset, context: Context, sounds: MutableState<NotificationSounds?>, active: Boolean) {
    // The gesture callbacks are not suspending, so each API call is launched in the given scope. A
    // tap on the already active preset does nothing.
    detectTapGestures(
        onLongPress = { scope.launch { soundsCardDeleteRingtone(graph, preset, context, sounds) } },
        onTap = { if (!active) scope.launch { soundsCardActivateRingtone(graph, preset, context, sounds) } },
    )
}
