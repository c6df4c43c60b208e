/*
 * Copies a local file into a content URI and returns the byte count; throws if no output stream
 * opens.
 */
package ru.garveto.next.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal suspend fun copyFileToUri(context: Context, uri: Uri, src: File): Long {
    return context.contentResolver.openOutputStream(uri)!!.use { out ->
        src.inputStream().use { input -> input.copyTo(out) }
    }
}
