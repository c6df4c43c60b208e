/*
 * Copies the chosen source into a cache file named from its sanitized second element, uploads it
 * as audio/wav under the trimmed name, then resets the form and reloads the sound list. Failures
 * only show a toast, and busy is cleared whether or not the upload succeeds.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException
import ru.garveto.next.data.NotificationSounds
import java.io.File

/** Upload the picked sound as a WAV under the entered name, then reload the sound list. */
internal suspend fun saveRingtone(
    context: Context,
    source: Pair<File, String>,
    graph: AppGraph,
    name: MutableState<String>,
    picked: MutableState<Pair<File, String>?>,
    adding: MutableState<Boolean>,
    sounds: MutableState<NotificationSounds?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my song.wav" gives ringtone-upload-my_song.wav.
        val file = File(context.cacheDir, "ringtone-upload-" + source.second.replace(Regex("[^A-Za-z0-9._-]"), "_"))
        withContext(Dispatchers.IO) { source.first.copyTo(file, overwrite = true) }
        graph.api.createRingtone(name.value.trim(), file, "audio/wav")
        // This runs only after a successful upload, so a failed upload leaves the copy in the
        // cache.
        file.delete()
        name.value = ""
        picked.value = null
        adding.value = false
        soundsCardToast(context, "Звук сохранён и выбран")
        soundsCardReload(context, graph, sounds)
    } catch (e: Exception) {
        Toast.makeText(context, (e as? ApiException)?.message ?: "Не удалось сохранить звук", Toast.LENGTH_LONG).show()
    } finally {
        busy.value = false
    }
}
