/*
 * Runs an update check against the application context and picks one of three messages:
 * downloaded, already current, or failed on any exception. It then clears the checking flag and
 * shows the message in a long Toast.
 */
package ru.garveto.next.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import ru.garveto.next.update.UpdateCheck

// "Проверить обновления" — user-initiated check; the result is shown in a Toast.
internal suspend fun checkForUpdates(context: Context, aboutChecking: MutableState<Boolean>) {
    val msg = try {
        if (UpdateCheck.checkNow(context.applicationContext))
            "Новая версия скачана — нажмите на уведомление"
        else
            "Установлена последняя версия"
    } catch (e: Exception) {
        "Не удалось проверить: нет связи"
    }
    // The flag is reset on both the success and the exception path, before the Toast appears.
    setAboutChecking(aboutChecking, false)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
