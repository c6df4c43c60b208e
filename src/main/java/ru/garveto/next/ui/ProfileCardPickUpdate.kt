/*
 * Loads a picked image into the cropping state and toasts on failure.
 */
package ru.garveto.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun profileCardPickUpdate(context: Context, uri: Uri, cropping: MutableState<Bitmap?>) {
    // Decoding runs on the IO dispatcher; the state is assigned after it resumes.
    cropping.value = withContext(Dispatchers.IO) { profileCardPickLoad(context, uri) }
    // A null result means the image could not be opened, so the user is told.
    if (cropping.value == null) {
        Toast.makeText(context, "Не удалось открыть изображение", Toast.LENGTH_SHORT).show()
    }
}
