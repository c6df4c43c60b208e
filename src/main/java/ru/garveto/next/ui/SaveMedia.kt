package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.documentfile.provider.DocumentFile
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.media.MediaRef

/** Copy every ref into a user-picked tree and report how many were saved. */
internal suspend fun saveMedia(
    refs: List<MediaRef>,
    graph: AppGraph,
    saveContext: Context,
    tree: Uri,
    notice: MutableState<String?>,
) {
    // Per-ref failures are skipped: a missing media file or a provider write failure
    // does not abort the whole batch before the user gets the count.
    suspend fun save(ref: MediaRef): Long {
        val file = graph.media.file(ref)
        // Resolving the media file stays on the caller's dispatcher, while the copy itself runs on
        // IO.
        return withContext(Dispatchers.IO) {
            val directory = DocumentFile.fromTreeUri(saveContext, tree)!!
            // A blank mime falls back to a generic binary type, and a blank name falls back to the
            // media id.
            val target = directory.createFile(
                ref.attachment.mime.ifBlank { "application/octet-stream" },
                ref.attachment.name.ifBlank { ref.attachment.mediaId },
            )!!
            saveContext.contentResolver.openOutputStream(target.uri)!!.use { output ->
                FileInputStream(file).use { input -> input.copyTo(output) }
            }
        }
    }
    // runCatching also absorbs the !! failures, so a null tree, file or stream only lowers the
    // count.
    val saved = refs.count {
        runCatching { save(it) }.isSuccess
    }
    // If 3 of 4 refs are saved, this shows "Сохранено 3 из 4"; an empty list shows "Сохранено: 0".
    notice.value = if (saved == refs.size) "Сохранено: $saved" else "Сохранено $saved из ${refs.size}"
}
