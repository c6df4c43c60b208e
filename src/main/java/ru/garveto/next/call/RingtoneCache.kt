/*
 * Mirrors the server's active ringtone preset into a local file named after the preset id and
 * keeps that id in shared preferences. sync writes both, and file reads them back, returning null
 * unless the file has content.
 */
package ru.garveto.next.call

import android.content.Context
import java.io.File
import ru.garveto.next.data.Api

object RingtoneCache {
  private const val PREFS = "ringtone"

  fun file(context: Context): File? {
    val preset = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("id", null)
      ?: return null
    val file = File(context.filesDir, "ringtone-$preset")
    return file.takeIf { it.length() > 0L }
  }

  suspend fun sync(context: Context, api: Api) {
    val settings = runCatching { api.notificationSounds() }.getOrNull() ?: return
    val active =
      settings.ringtonePresets.firstOrNull { it.id == settings.activeRingtonePresetId || it.active }
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    if (active == null) {
      prefs.edit().remove("id").apply()
      context.filesDir.listFiles { file -> file.name.startsWith("ringtone-") }?.forEach {
        it.delete()
      }
      return
    }

    val target = File(context.filesDir, "ringtone-${active.id}")
    if (target.length() <= 0L) {
      // A failed download returns early and leaves the previous id and files in place.
      val bytes = runCatching { api.authedBytes(active.sound.downloadUrl) }.getOrNull() ?: return
      target.writeBytes(bytes)
    }
    prefs.edit().putString("id", active.id).apply()
    context.filesDir.listFiles { file ->
      file.name.startsWith("ringtone-") && file != target
    }?.forEach { it.delete() }
  }
}
