package ru.garveto.next.ui

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Saves the downloaded [tmp] file to Downloads as [name], using the job's MIME type or `video/mp4`. */
internal class DownloadVideoSaver(
  private val context: Context,
  private val tmp: File,
  private val name: String,
  private val job: Ref.ObjectRef<JsonObject?>,
) {
  /**
   * job is read when save runs, not at construction, so a job assigned later still supplies the
   * MIME type.
   */
  fun save() {
    saveToDownloads(context, tmp, name, job.element.downloadVideoString("mime") ?: "video/mp4")
  }
}

/** A string field of a media-fetch job, or null. */
internal fun JsonObject?.downloadVideoString(key: String): String? =
  (this?.get(key) as? JsonPrimitive)?.takeIf { it.isString }?.content

/** Puts [file] into the public Downloads folder as [name]. */
internal fun saveToDownloads(context: Context, file: File, name: String, mime: String) {
  val values = ContentValues().apply {
    put(MediaStore.Downloads.DISPLAY_NAME, name)
    put(MediaStore.Downloads.MIME_TYPE, mime)
  }
  val resolver = context.contentResolver
  val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw IOException("Не удалось сохранить")
  resolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } ?: throw IOException("Не удалось сохранить")
}
