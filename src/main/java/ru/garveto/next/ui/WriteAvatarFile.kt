/*
 * Compresses the bitmap to JPEG at quality 90 into one fixed cache file, so each call overwrites
 * the previous one.
 */
package ru.garveto.next.ui

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

internal fun writeAvatarFile(context: Context, square: Bitmap): File {
  val out = File(context.cacheDir, "avatar-upload.jpg")
  FileOutputStream(out).use { stream ->
    square.compress(Bitmap.CompressFormat.JPEG, 90, stream)
  }
  return out
}
