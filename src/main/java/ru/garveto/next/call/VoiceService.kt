package ru.garveto.next.call

import ru.garveto.next.MainActivity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import ru.garveto.next.GarvetoApp
import ru.garveto.next.R

/**
 * Foreground-service голосового канала: держит процесс живым, пока есть
 * активная сессия, и показывает постоянное уведомление с кнопкой выхода.
 */
class VoiceService : Service() {

    companion object {
        private const val ID = 43
        private const val CHANNEL = "voice-ongoing"
        private const val ACTION_LEAVE = "ru.garveto.next.VOICE_LEAVE"

        /**
         * Runs the service only for a non-null state without an error; onStartCommand re-checks
         * the same condition.
         */
        fun sync(context: Context, state: VoiceManager.VoiceUi?) {
            val intent = Intent(context, VoiceService::class.java)
            // Сервис нужен только пока есть сессия без ошибки.
            val shouldRun = state != null && state.error == null
            if (shouldRun)
                // Отказ системы запустить сервис не должен ронять процесс.
                runCatching { context.startForegroundService(intent) }
            else context.stopService(intent)
        }

        private fun notification(context: Context, title: String): Notification {
            // Request codes 0 and 1 keep the open and leave intents apart; FLAG_IMMUTABLE is
            // required on newer Android versions.
            val open = PendingIntent.getActivity(
                context, 0, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val leave = PendingIntent.getService(
                context, 1, Intent(context, VoiceService::class.java).setAction(ACTION_LEAVE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            return NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground).setContentTitle("В голосовом канале")
                .setContentText(title).setOngoing(true).setContentIntent(open)
                .addAction(0, "Выйти", leave).build()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val voice = (application as GarvetoApp).graph.voice
        // The exit button arrives here as a start command, is handled before the state check and
        // only calls leave.
        if (intent?.action == ACTION_LEAVE) {
            voice.leave()
            return START_NOT_STICKY
        }
        // State is read again because it may have changed between sync and this start.
        val state = voice.state.value
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created only on first start; IMPORTANCE_LOW keeps the ongoing
        // notification silent.
        if (nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Голосовой канал", NotificationManager.IMPORTANCE_LOW),
            )
        // Тип microphone передаётся только на API 30+.
        val fgsType = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            0
        }
        // The fixed ID means each new start replaces the notification, so the title follows the
        // current state. A foreground start reaches startForeground even when the state is gone,
        // or the platform throws; the service then stops at once.
        ServiceCompat.startForeground(this, ID, notification(this, state?.title.orEmpty()), fgsType)
        if (state == null || state.error != null) {
            stopSelf(); return START_NOT_STICKY
        }
        // The system does not recreate the service after killing the process; only a new sync
        // starts it.
        return START_NOT_STICKY
    }
}
