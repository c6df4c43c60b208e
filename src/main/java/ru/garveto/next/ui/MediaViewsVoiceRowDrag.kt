/*
 * Tracks a touch drag across a voice row as a 0–1 fraction of the row width, published through
 * dragFrac. On release it loads the voice file and seeks playback to that fraction. The seek, the
 * position update and the clearing of dragFrac run in a coroutine on the given scope after the
 * file loads. A failed load shows a toast and leaves dragFrac set.
 */
package ru.garveto.next.ui

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore

/** Waits for the first touch and tracks the drag, seeking on release. */
internal suspend fun AwaitPointerEventScope.voiceRowDrag(
    dragFrac: MutableState<Float?>,
    context: Context,
    ref: MediaRef,
    dur: MutableLongState,
    pos: MutableLongState,
    scope: CoroutineScope,
    store: MediaStore,
) {
    // Consuming the down event keeps parent gesture handlers from acting on it too.
    val down = awaitFirstDown().also { it.consume() }
    // For example, x=150 on a 300-wide row gives 0.5, and touches past either edge clamp to 0 or
    // 1.
    var last = (down.position.x / size.width).coerceIn(0f, 1f)
    setVoiceRowDragFrac(dragFrac, last)
    var pointers: androidx.compose.ui.input.pointer.PointerEvent? = awaitPointerEvent()
    while (pointers != null) {
        // Only the first pointer is followed, and the loop ends if an event no longer carries its
        // change.
        val ch = pointers.changes.firstOrNull { it.id == down.id } ?: break
        ch.consume()
        last = (ch.position.x / size.width).coerceIn(0f, 1f)
        setVoiceRowDragFrac(dragFrac, last)
        // Lifting the finger ends the loop, keeping the last fraction.
        pointers = if (ch.pressed) awaitPointerEvent() else null
    }
    val frac = last
    voiceRowWithFile(scope, store, ref, context) { file ->
        VoicePlayer.seek(context, ref.mediaId, file, frac, voiceRowDuration(dur))
        // The position is duration times fraction, so 60000 ms at 0.5 gives 30000 ms.
        setVoiceRowPosition(pos, (voiceRowDuration(dur) * frac).toLong())
        setVoiceRowDragFrac(dragFrac, null)
    }
}

internal fun setVoiceRowDragFrac(state: MutableState<Float?>, frac: Float?) { state.value = frac }

internal fun setVoiceRowPosition(state: MutableLongState, ms: Long) { state.longValue = ms }

internal fun voiceRowDuration(state: MutableLongState): Long = state.longValue

/** Loads the voice file and hands it to [block]; a failed load shows a toast. */
internal fun voiceRowWithFile(scope: CoroutineScope, store: MediaStore, ref: MediaRef, context: Context, block: (java.io.File) -> Unit): Job =
    scope.launch {
        runCatching { store.file(ref) }
            .onSuccess(block)
            .onFailure { Toast.makeText(context, "Не удалось загрузить голосовое", Toast.LENGTH_SHORT).show() }
    }
