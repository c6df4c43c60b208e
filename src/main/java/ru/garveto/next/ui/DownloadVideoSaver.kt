package ru.garveto.next.ui

import android.content.Context
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject

/** Saves the downloaded [tmp] file to Downloads as [name], using the job's MIME type or `video/mp4`. */
private class DownloadVideoSaver(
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
