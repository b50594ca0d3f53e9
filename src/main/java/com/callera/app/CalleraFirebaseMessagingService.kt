package com.callera.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Service qui reçoit les notifications push de Firebase FCM.
 *
 * Deux mécanismes coexistent :
 *  - onNewToken()    : déclenché quand Firebase génère un nouveau token.
 *                      On le transmet à PushTokenRegistrar.
 *  - onMessageReceived() : déclenché quand une notif arrive pendant que
 *                          l'app est au premier plan. Affiche la notif nous-mêmes.
 */
class CalleraFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val CANAL_ID = "callera_transactions"
        /**
         * Fixed ID: every new notification replaces the one already shown instead of stacking.
         */
        private const val NOTIF_ID = 1001
    }

    // ── 1. Nouveau token généré par Firebase ────────────────────────────────
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        PushTokenRegistrar.enregistrer(applicationContext, token)
    }

    // ── 2. Notification reçue pendant que l'app est au premier plan ─────────
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Firebase envoie le titre & corps dans "notification"
        val titre  = message.notification?.title ?: "Callera"
        val corps  = message.notification?.body  ?: "Vous avez une nouvelle notification."

        afficherNotification(titre, corps)
    }

    // ── Affichage de la notification ─────────────────────────────────────────
    private fun afficherNotification(titre: String, corps: String) {
        creerCanalSiBesoin()

        // Tap sur la notif → ouvre MainActivity
        val intentOuvrir = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 is always used, so FLAG_UPDATE_CURRENT keeps updating the same
        // PendingIntent. Android 12 (S) and later require a mutability flag, hence FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intentOuvrir,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            else
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val sonNotification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val notification = NotificationCompat.Builder(this, CANAL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(titre)
            .setContentText(corps)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corps))
            .setSound(sonNotification)
            .setVibrate(longArrayOf(0, 400, 200, 400)) // pattern vibration
            .setColor(Color.parseColor("#E7B24C"))      // or Callera
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)                        // disparaît au tap
            .setContentIntent(pendingIntent)
            .build()

        // If the manager is missing, the notification is silently not shown.
        val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager
        manager?.notify(NOTIF_ID, notification)
    }

    // ── Création du canal de notification (obligatoire Android 8+) ──────────
    private fun creerCanalSiBesoin() {
        // Channels exist only from API 26; below that, the builder's sound, vibration and priority
        // apply directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // Once a channel exists, its importance, vibration and lights can't be changed from
            // code; changing them needs a new CANAL_ID.
            if (manager.getNotificationChannel(CANAL_ID) != null) return // déjà créé

            val canal = NotificationChannel(
                CANAL_ID,
                "Transactions Callera",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alertes de transactions : argent recu, retraits, recharges."
                enableVibration(true)
                enableLights(true)
            }
            manager.createNotificationChannel(canal)
        }
    }
}
