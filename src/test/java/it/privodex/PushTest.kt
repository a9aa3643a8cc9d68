/*
 * Drives the push path under Robolectric: a RemoteMessage built from a Bundle goes straight into
 * MyFirebaseMessagingService, and the tests read what was posted to the NotificationManager and
 * the intent its tap would send. The second test replays that intent into MainActivity and checks
 * the page the WebView loaded. The third calls the JavaScript bridge's push login and checks the
 * recipient BackendStub kept. AppHost does the waiting, running the main looper until a condition
 * holds.
 */
package it.privodex

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle

import com.google.firebase.messaging.RemoteMessage

import it.privodex.stubs.AppHost
import it.privodex.stubs.BackendStub

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun messageWithDataPostsANotificationThatOpensTheDeepLink() {
        val message = Bundle().apply {
            // With gcm.n.e set to 1, RemoteMessage treats the bundle as a notification message, so
            // the gcm.n keys give its title and body and the other keys form its data.
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Quote maggiorate")
            putString("gcm.n.body", "Solo oggi sulla Serie A")
            putString("url_android", SITE + "serie-a")
            putString("action", "DEEP_LINK")
        }
        // setupService creates the service and runs onCreate; onMessageReceived is then called by
        // hand, with no Firebase delivery involved.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(message))

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("push_notification01", notification.channelId)
        assertEquals(listOf("push_notification01"), manager.notificationChannels.map { it.id })
        assertEquals("Quote maggiorate", notification.extras.getString("android.title"))
        assertEquals("Solo oggi sulla Serie A", notification.extras.getString("android.text"))
        // savedIntent is the Intent that Robolectric recorded inside the PendingIntent, so its
        // component and extras are what a tap would start.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals(listOf(SITE + "serie-a", "DEEP_LINK"), listOf(opens.getStringExtra("url_android"), opens.getStringExtra("action")))
    }

    @Test
    fun messageWithoutAnActionStillNotifiesAndItsTapOpensTheUrl() {
        val message = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Live")
            putString("url_android", SITE + "live")
        }
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(message))

        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications.single()
        BackendStub.start()
        // awaitConfig runs the looper until the loader is hidden or an error dialog shows; the
        // assertion then requires that the url extra alone decided the page loaded.
        val activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notification.contentIntent).savedIntent).setup().get()
        AppHost.awaitConfig(activity)
        assertEquals(SITE + "live", web(activity).lastLoadedUrl)
    }

    @Test
    fun loginWithATokenSubscribesThePushRecipientWithTheApiKey() {
        val activity = AppHost.launch()
        activity.tokenFirebase = "fcm-token-1"
        (web(activity).getJavascriptInterface("android") as WebAppInterface)
            .loginAppNotifichePush("""{"username":"mario","sessionToken":"s-1"}""")
        // The login's effects arrive on later looper turns, so the looper runs until the token is
        // written to MyPrefsFile.
        AppHost.idleUntil { activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("token", null) != null }

        assertEquals("fcm-token-1", activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getString("token", null))
        val recipient = BackendStub.recipients.getValue("fcm-token-1")
        // BackendStub.subscribe keeps the Authorization header without its "Api-key " prefix as
        // consumer, and channel, connector and user as the request sent them.
        assertEquals(listOf("YOUR_APPS2PUSH_API_KEY", "MOBILEPUSH", "ANDROID", "mario"),
            listOf(recipient.getString("consumer"), recipient.getString("channel"), recipient.getString("connector"), recipient.getJSONObject("user").getString("username")))
    }
}
