/*
 * Streams the content behind the picked Uri into one fixed cache file, replacing it on every call,
 * and returns that file.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/** Copy a picked file into the app cache. */
internal fun copyPickedFile(context: Context, uri: Uri): File {
    val file = File(context.cacheDir, "ringtone-source")
    // The !! throws when the resolver returns no stream.
    context.contentResolver.openInputStream(uri)!!.use { input ->
        FileOutputStream(file).use { output -> input.copyTo(output) }
    }
    return file
}
