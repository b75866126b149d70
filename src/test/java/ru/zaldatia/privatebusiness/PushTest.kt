package ru.zaldatia.privatebusiness

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly created
     * service.
     */
    private val service = Robolectric.buildService(GalvenorFirebaseMessagingService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The message carries both a data map and a notification body of "body". The assertions expect
     * the title and text to come from the data keys instead.
     */
    private fun receive(data: Map<String, String>) =
        service.onMessageReceived(RemoteMessage(data, RemoteMessage.Notification("body")))

    @Test
    fun pushWithButtonsPostsNotificationWithActions() {
        receive(mapOf(
            "uniqueKey" to "k1", "title" to "Payment", "message" to "Sign the document",
            "clickUrl" to "privatebusiness://documents",
            "buttons" to """[{"uniqueKey":"b1","text":"Open","url":"u1"},{"uniqueKey":"b2","text":"Later","url":"u2"}]"""
        ))

        val shown = notifications.allNotifications.single()
        assertEquals("Payment", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sign the document", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Open", "Later"), shown.actions.map { it.title })
        val opened = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertEquals("privatebusiness://documents", opened.getStringExtra("clickUrl"))
    }

    @Test
    fun bodiesAndButtonsSharingAKeyOpenTheirOwnPushLinks() {
        // Both pushes give their button the same key "open". Each notification must still open its
        // own push and payment link, which fails if one notification's intents take the other's
        // extras.
        for (id in listOf("100", "200")) receive(mapOf("uniqueKey" to "p$id", "title" to id,
            "clickUrl" to "privatebusiness://push/$id",
            "buttons" to """[{"uniqueKey":"open","text":"Открыть","url":"privatebusiness://payment/$id"}]"""))

        for (shown in notifications.allNotifications) {
            val id = shown.extras.getString(Notification.EXTRA_TITLE)
            val opened = listOf(shown.contentIntent, shown.actions.single().actionIntent)
                .map { it.send(); shadowOf(app).nextStartedActivity.getStringExtra("clickUrl") }
            assertEquals(listOf("privatebusiness://push/$id", "privatebusiness://payment/$id"), opened)
        }
    }

    @Test
    fun malformedOrMissingButtonsStillShowNotification() {
        receive(mapOf("uniqueKey" to "k2", "title" to "T", "buttons" to "not json"))
        receive(mapOf("uniqueKey" to "k3", "title" to "T"))

        assertEquals(2, notifications.allNotifications.size)
        // Bad JSON and a missing "buttons" key both leave actions null, not an empty array.
        assertEquals(true, notifications.allNotifications.all { it.actions == null })
    }

    @Test
    fun pushWithoutUniqueKeyPostsNothing() {
        receive(mapOf("title" to "T", "message" to "M"))

        assertEquals(0, notifications.size())
    }

    @Test
    fun newTokenIsKept() {
        service.onNewToken("token-1")

        // The token goes to the "push_sdk" preferences under "token_firebase".
        val prefs = app.getSharedPreferences("push_sdk", Context.MODE_PRIVATE)
        assertEquals("token-1", prefs.getString("token_firebase", null))
    }
}
