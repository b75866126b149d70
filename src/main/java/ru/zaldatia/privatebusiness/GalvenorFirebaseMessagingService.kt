/*
 * Handles Firebase Cloud Messaging callbacks. Each incoming message is logged and then shown as a
 * notification through PushSdk, and each refreshed registration token is forwarded to PushSdk with
 * the shared PushConfig.
 */
package ru.zaldatia.privatebusiness

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import unnamed.PushConfig
import unnamed.PushSdk

class GalvenorFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        val data = remoteMessage.data
        // The data map is printed only when it has entries, but the message still reaches
        // showNotification below either way.
        if (data.isNotEmpty()) {
            println("Message data payload: ${remoteMessage.data}")
        }

        remoteMessage.notification?.let {
            println("Message Notification Body: ${it.body}")
        }

        // This runs for every received message, including data-only ones with no notification
        // part. Tapping the notification is tied to MainActivity.
        PushSdk.showNotification(
            context = applicationContext,
            remoteMessage = remoteMessage,
            channelId = "private_business_push_channel",
            channelName = "Private Business Push Channel",
            smallIcon = R.mipmap.push_icon,
            mainActivity = MainActivity::class.java,
            description = "Some Channel Description",
            extras = emptyMap()
        )
    }

    /**
     * Called whenever FCM issues a new token; the token is passed on unchanged, without being
     * stored here.
     */
    override fun onNewToken(token: String) {
        PushSdk.sendToken(
            context = applicationContext,
            accessToken = token,
            config = PushConfig.CONFIG
        )
    }

}
