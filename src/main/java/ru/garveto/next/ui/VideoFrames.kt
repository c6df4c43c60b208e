/*
 * Publishes each bitmap that playWebmAlpha reports as the ImageBitmap at the same index in out.
 */
package ru.garveto.next.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import ru.garveto.next.media.WebmAlpha
import ru.garveto.next.media.playWebmAlpha

/** Проигрывает WebM с альфой в битмапы [out] и публикует каждый кадр. */
internal suspend fun playVideoFrames(
    clip: WebmAlpha, out: Array<Bitmap>, images: List<ImageBitmap>,
    frame: MutableState<ImageBitmap?>, tick: MutableState<Int>,
) {
    playWebmAlpha(clip, out) { bmp ->
        frame.value = images[out.indexOf(bmp)]
        // Incremented on every frame, so observers see a change even when the same ImageBitmap is
        // published again.
        tick.value = tick.value + 1
    }
}
