/*
 * Uploads a square bitmap as the avatar. The JPEG is written on the IO dispatcher and uploaded,
 * and the returned user replaces the session's user.
 */
package ru.garveto.next.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

internal suspend fun uploadProfileAvatar(graph: AppGraph, context: Context, square: Bitmap) {
  try {
    val file = withContext(Dispatchers.IO) { writeAvatarFile(context, square) }
    graph.session.setUser(graph.api.uploadAvatar(file, "image/jpeg"))
    Toast.makeText(context, "Аватар обновлён", Toast.LENGTH_SHORT).show()
  } catch (e: Exception) {
    // Cancellation is rethrown so the coroutine still stops instead of showing an error toast.
    if (e is CancellationException) throw e
    Toast.makeText(context, (e as? ApiException)?.message ?: "Не удалось загрузить аватар", Toast.LENGTH_LONG).show()
  }
}
