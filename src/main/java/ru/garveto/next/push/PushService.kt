/*
 * Bridges Firebase messaging callbacks to Push: each fresh token goes to Push.register, and each
 * incoming message's data map is logged, then passed to Push.handle.
 */
package ru.garveto.next.push

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM delivers through this service. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Push.register(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Missing keys yield null, which the log line prints as "null".
        val type = message.data["type"]
        val event = message.data["event_type"]
        Log.i("NextPush", "push type=$type event=$event")
        Push.handle(applicationContext, message.data)
    }
}
