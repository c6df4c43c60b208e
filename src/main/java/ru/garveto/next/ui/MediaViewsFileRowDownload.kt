/*
 * Fetches an attachment's file from the media store and opens it in another app, showing a toast
 * if the fetch fails.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast
import ru.garveto.next.media.Attachment
import ru.garveto.next.media.MediaRef
import ru.garveto.next.media.MediaStore

/** Downloads an attachment and opens it externally, toasting on failure. */
internal suspend fun downloadFileRowAttachment(
    store: MediaStore,
    ref: MediaRef,
    context: Context,
    attachment: Attachment,
) {
    // Only store.file is inside runCatching, so errors thrown by openExternally reach the caller.
    runCatching { store.file(ref = ref) }
        .onSuccess { file -> openExternally(context = context, file = file, a = attachment) }
        .onFailure { Toast.makeText(context, "Не удалось скачать файл", Toast.LENGTH_SHORT).show() }
}
