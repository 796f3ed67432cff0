/*
 * Posts the app's notifications through NotificationManagerCompat. It uses two channels: a
 * high-importance message channel with no sound, and a low-importance monitor channel that shows
 * no badge. ensureChannels creates both, and posting looks them up by id. Message notifications
 * are tagged with their conversation id, and the unread badge is a separate silent notification
 * under its own id. Every tap goes through openApp, which builds a PendingIntent for MainActivity
 * and adds the conversation id only when one is given.
 */
package com.example.shipyapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object ShipyNotificationHelper {

    private const val CHANNEL_MESSAGES = "shipy_messages"
    private const val CHANNEL_MONITOR = "shipy_message_monitor"
    /**
     * The message id is shared by every conversation, and the tag passed to notify tells them
     * apart; the badge is posted under its own id with no tag, so it never replaces a message.
     */
    private const val MESSAGE_NOTIFICATION_ID = 2001
    private const val BADGE_NOTIFICATION_ID = 2002

    fun ensureChannels(context: Context) {
        // The app plays its own tone, so the message channel has none.
        val messages = NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH)
        messages.setSound(null, null)
        val monitor = NotificationChannel(CHANNEL_MONITOR, "Message alerts", NotificationManager.IMPORTANCE_LOW)
        monitor.setShowBadge(false)
        NotificationManagerCompat.from(context).createNotificationChannels(listOf(messages, monitor))
    }

    /** The ongoing notification of the message monitor service. */
    fun buildMonitorNotification(context: Context) =
        NotificationCompat.Builder(context, CHANNEL_MONITOR)
            .setSmallIcon(R.drawable.ic_stat_shipy)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("Checking for new messages")
            .setOngoing(true)
            .setContentIntent(openApp(context, ""))
            .build()

    /** Posts a message notification; its tap opens the conversation in MainActivity. */
    fun showMessageNotification(
        context: Context,
        title: String,
        body: String,
        conversationId: String,
        playSound: Boolean,
    ) {
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_shipy)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, conversationId))
            .build()
        // One notification per conversation, each replacing its previous one.
        NotificationManagerCompat.from(context).notify(conversationId, MESSAGE_NOTIFICATION_ID, notification)
        // The tone plays through ShipyNotificationSound, which loads it on first use.
        if (playSound) playNotificationSound(context)
    }

    fun playNotificationSound(context: Context) {
        ShipyNotificationSound.play(context)
    }

    /** Launchers show the count of a notification as its badge; a count of 0 removes it. */
    fun updateLauncherBadge(context: Context, count: Int) {
        if (count <= 0) {
            NotificationManagerCompat.from(context).cancel(BADGE_NOTIFICATION_ID)
            return
        }
        // Posted on the messages channel because the monitor channel turns badges off. setSilent
        // lets the count change, for example from 3 to 4, by replacing the notification under
        // BADGE_NOTIFICATION_ID without alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL_MESSAGES)
            .setSmallIcon(R.drawable.ic_stat_shipy)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText("$count unread")
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setSilent(true)
            .setContentIntent(openApp(context, ""))
            .build()
        NotificationManagerCompat.from(context).notify(BADGE_NOTIFICATION_ID, notification)
    }

    private fun openApp(context: Context, conversationId: String): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // An empty id means the tap just opens the app, so no extra is added.
        if (conversationId.isNotEmpty()) intent.putExtra(MainActivity.EXTRA_CONVERSATION_ID, conversationId)
        // The request code is the conversation id's hash, so each conversation keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT only refreshes the extras of a matching one. The
        // empty id used by the monitor and the badge always hashes to 0.
        return PendingIntent.getActivity(
            context,
            conversationId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
