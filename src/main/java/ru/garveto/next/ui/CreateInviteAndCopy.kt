/*
 * Requests an invite URL from the API and reports the outcome with a toast. On success, the URL
 * becomes the primary clip, labelled "invite".
 */
package ru.garveto.next.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import ru.garveto.next.AppGraph
import ru.garveto.next.data.ApiException

/**
 * Создаёт инвайт, кладёт ссылку в системный clipboard и показывает короткий Toast.
 */
suspend fun createInviteAndCopy(graph: AppGraph, context: Context) {
  runCatching { graph.api.createInvite() }
    .onSuccess { url ->
      val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("invite", url))
      Toast.makeText(context, "Инвайт создан и ссылка скопирована в буфер", Toast.LENGTH_SHORT).show()
    }
    .onFailure { e ->
      val msg = (e as? ApiException)?.message ?: "Не удалось создать инвайт"
      Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
