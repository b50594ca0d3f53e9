/*
 * Sends hand-built RemoteMessage bundles to the messaging service's onMessageReceived and reads
 * the posted notification through Robolectric's NotificationManager shadow. The first message has
 * a title and body, the second has no notification part, and both are expected under the same id.
 */
package com.callera.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalleraFirebaseMessagingServiceTest {

    /** Un message tel que le service push le livre ; sans titre, pas de partie notification. */
    private fun message(titre: String?, corps: String?) = RemoteMessage(Bundle().apply {
        if (titre != null) {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", titre)
            putString("gcm.n.body", corps)
        }
    })

    @Test
    fun messageAuPremierPlanAfficheLaNotification() {
        val service = Robolectric.buildService(CalleraFirebaseMessagingService::class.java).create().get()
        val manager = service.getSystemService(NotificationManager::class.java)

        service.onMessageReceived(message("Argent reçu", "5 000 F de Awa"))
        // The test expects each message to be posted under id 1001.
        val notif = shadowOf(manager).getNotification(1001)
        assertEquals("Argent reçu", notif.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5 000 F de Awa", notif.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_notification, notif.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(notif.contentIntent).savedIntent.component!!.className)

        // With no notification part, the title and text are expected to fall back to the app name
        // and a generic sentence.
        service.onMessageReceived(message(null, null))
        val remplacee = shadowOf(manager).getNotification(1001)
        // A count of one shows that the second post replaced the first rather than adding a
        // notification beside it.
        assertEquals(1, shadowOf(manager).size())
        assertEquals("Callera", remplacee.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Vous avez une nouvelle notification.", remplacee.extras.getString(Notification.EXTRA_TEXT))
        // After both messages, exactly one channel is expected, and it has high importance.
        assertEquals(listOf("callera_transactions"), manager.notificationChannels.map { it.id })
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.notificationChannels[0].importance)
    }
}
