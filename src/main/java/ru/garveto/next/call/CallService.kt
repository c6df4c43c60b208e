/*
 * Keeps a foreground service running while a call is dialing, connecting or active, and posts the
 * notifications for the call. sync is the entry point. It shows or clears the incoming
 * notification based on phase and app visibility, then starts or stops this service.
 * onStartCommand reads the current call from the app graph, so start intents carry no call data.
 * The reject and hang-up notification buttons come back as service intents and are forwarded to
 * the call manager. ensureChannels creates the channels before any notification is posted.
 */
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
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.ServiceCompat
import ru.garveto.next.GarvetoApp
import ru.garveto.next.R

/**
 * Удерживает foreground-службу на время звонка и показывает высокоприоритетное
 * уведомление о входящем вызове. Запускается для DIALING/CONNECTING/ACTIVE и останавливается
 * в остальных фазах.
 */
class CallService : Service() {

    /**
     * Each start re-evaluates state. Action intents are forwarded and return at once, without
     * changing foreground state. Any other start either stops the service or posts the ongoing
     * notification again.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val calls = (application as GarvetoApp).graph.calls
        when (intent?.action) {
            // Reject and hangup come from the buttons built by rejectIntent and hangupIntent. They
            // only forward to the call manager and do not stop the service here.
            ACTION_REJECT  -> { calls.reject(); return START_NOT_STICKY }
            ACTION_HANGUP  -> { calls.hangup(); return START_NOT_STICKY }
        }
        val current = calls.call.value
        // INCOMING is excluded because that phase is shown by showIncoming's separate
        // notification. No call, or an ended call, also stops the service.
        if (current == null || current.phase == CallManager.Phase.ENDED || current.phase == CallManager.Phase.INCOMING) {
            // A foreground start still has to reach startForeground, or the platform throws; the
            // service leaves the foreground again as it stops.
            ensureChannels(this)
            ServiceCompat.startForeground(this, ONGOING_ID, NotificationCompat.Builder(this, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_launcher_foreground).build(),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0)
            stopSelf(); return START_NOT_STICKY
        }
        // The ongoing channel must exist before startForeground posts to it, because the service
        // can start without showIncoming ever running.
        ensureChannels(this)
        // Типы foreground-службы: микрофон всегда, камера — только для видеозвонка.
        var types = 0
        // Types are set only on API 30 and above, and below that they stay 0. Example: a video
        // call on API 30 gives microphone or camera, and a voice call gives microphone alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (current.video) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        }
        // Posting under the same ONGOING_ID replaces the previous notification. A later start
        // after the phase becomes ACTIVE therefore adds the chronometer to the existing
        // notification.
        ServiceCompat.startForeground(this, ONGOING_ID, ongoing(this, current), types)
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported, so all control goes through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CHANNEL_INCOMING = "calls-incoming"
        const val CHANNEL_ONGOING = "calls-ongoing"
        /**
         * The two ids are distinct, so clearIncoming cancels only the incoming notification and
         * leaves the ongoing one in place.
         */
        const val ONGOING_ID = 41
        const val INCOMING_ID = 42

        /**
         * OPEN_CALL and ANSWER are delivered to MainActivity, while REJECT and HANGUP are
         * delivered to this service's onStartCommand.
         */
        const val ACTION_OPEN_CALL = "ru.garveto.next.OPEN_CALL"
        const val ACTION_ANSWER = "ru.garveto.next.CALL_ANSWER"
        const val ACTION_REJECT = "ru.garveto.next.CALL_REJECT"
        const val ACTION_HANGUP = "ru.garveto.next.CALL_HANGUP"

        /**
         * Each channel is created only if it is missing, so this can run before every
         * notification. The incoming channel uses high importance but has sound and vibration
         * turned off. The ongoing channel uses low importance.
         */
        fun ensureChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)!!
            if (nm.getNotificationChannel(CHANNEL_INCOMING) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_INCOMING, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH
                    ).apply { setSound(null, null); enableVibration(false) }
                )
            }
            if (nm.getNotificationChannel(CHANNEL_ONGOING) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ONGOING, "Идущий звонок", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }

        /**
         * Each of the four PendingIntents has its own request code, from 1 to 4. SINGLE_TOP lets
         * an existing top MainActivity receive the action rather than a new instance being
         * created.
         */
        private fun openIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context, 1,
            Intent(context, MainActivity::class.java).setAction(ACTION_OPEN_CALL)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        private fun answerIntent(context: Context): PendingIntent = PendingIntent.getActivity(
            context, 3,
            Intent(context, MainActivity::class.java).setAction(ACTION_ANSWER)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /**
         * Reject targets the service rather than the activity, so pressing it does not open the
         * app.
         */
        private fun rejectIntent(context: Context): PendingIntent = PendingIntent.getService(
            context, 4,
            Intent(context, CallService::class.java).setAction(ACTION_REJECT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        private fun hangupIntent(context: Context): PendingIntent = PendingIntent.getService(
            context, 2,
            Intent(context, CallService::class.java).setAction(ACTION_HANGUP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        /**
         * Builds the foreground notification with the peer name as its title, a voice or video
         * label, and a hang-up action.
         */
        private fun ongoing(context: Context, c: CallManager.CallUi): Notification {
            val b = NotificationCompat.Builder(context, CHANNEL_ONGOING)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(c.peer.name)
                .setContentText(if (c.video) "Видеозвонок" else "Звонок")
                .setOngoing(true).setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(openIntent(context))
                .addAction(0, "Завершить", hangupIntent(context))
            // activeSince is measured on the elapsedRealtime clock, but the chronometer needs
            // wall-clock time, so the elapsed span is subtracted from currentTimeMillis. Example:
            // after 65000 ms active, when is set 65 s in the past and the chronometer shows 1:05.
            if (c.phase == CallManager.Phase.ACTIVE) {
                b.setUsesChronometer(true)
                    .setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - c.activeSince))
            }
            return b.build()
        }

        /**
         * Posts the incoming-call notification. Its full-screen intent opens MainActivity, and its
         * CallStyle buttons send answer to the activity and reject to the service.
         */
        fun showIncoming(context: Context, call: CallManager.CallUi) {
            ensureChannels(context)
            val n = NotificationCompat.Builder(context, CHANNEL_INCOMING)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(call.peer.name)
                .setContentText(if (call.video) "Входящий видеозвонок" else "Входящий звонок")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setFullScreenIntent(openIntent(context), true)
                .setContentIntent(openIntent(context))
                .setStyle(NotificationCompat.CallStyle.forIncomingCall(
                    Person.Builder().setName(call.peer.name).setImportant(true).build(),
                    rejectIntent(context), answerIntent(context)
                ))
                .build()
            // Any exception from notify is swallowed, so callers of showIncoming and sync never
            // see it, and the call continues without this notification.
            runCatching {
                context.getSystemService(NotificationManager::class.java)!!.notify(INCOMING_ID, n)
            }
        }

        /**
         * Cancelling an id that is not posted has no effect, so sync calls this on every snapshot
         * that is not INCOMING.
         */
        fun clearIncoming(context: Context) {
            context.getSystemService(NotificationManager::class.java)!!.cancel(INCOMING_ID)
        }

        /** Применяет текущий снимок состояния к службе и уведомлению. */
        fun sync(context: Context, call: CallManager.CallUi?, appVisible: Boolean) {
            // Уведомление о входящем показывается, только когда приложение не видно.
            if (call != null && call.phase == CallManager.Phase.INCOMING) {
                // While the app is visible nothing is posted, and an incoming notification posted
                // earlier is not cancelled here.
                if (!appVisible) showIncoming(context, call)
            } else clearIncoming(context)

            // These are the same phases that onStartCommand keeps running. No call, INCOMING or
            // ENDED stops the service.
            val active = call != null && (call.phase == CallManager.Phase.DIALING
                || call.phase == CallManager.Phase.CONNECTING || call.phase == CallManager.Phase.ACTIVE)
            val intent = Intent(context, CallService::class.java)
            // Exceptions from startForegroundService are swallowed. stopService on a service that
            // is not running does nothing.
            if (active) runCatching { context.startForegroundService(intent) }
            else context.stopService(intent)
        }
    }
}
