package com.example.shipyapp

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class ShipyMessageMonitorService : Service() {

    companion object {
        private const val POLL_URL = "https://messaging-portal.example/php/wa-api.php?action=unread_count&notify=1"
        private const val PREFS_NAME = "shipy_message_monitor"
        private const val KEY_LAST_MESSAGE_ID = "last_inbound_message_id"
        private const val POLL_INTERVAL_MS = 15_000L
        private const val ACTION_STOP = "com.example.shipyapp.action.STOP_MONITOR"
        private val lastIdLock = Any()

        fun start(context: Context) {
            val appContext = context.applicationContext
            val intent = Intent(appContext, ShipyMessageMonitorService::class.java)
            ContextCompat.startForegroundService(appContext, intent)
        }

        fun stop(context: Context) {
            val appContext = context.applicationContext
            appContext.stopService(Intent(appContext, ShipyMessageMonitorService::class.java))
            appContext.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .edit()
                .remove(KEY_LAST_MESSAGE_ID)
                .apply()
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollInBackground()
            mainHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ShipyNotificationHelper.ensureChannels(this)
        startForeground(
            1001,
            ShipyNotificationHelper.buildMonitorNotification(this),
        )
        mainHandler.post(pollRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopSelf()
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        mainHandler.removeCallbacks(pollRunnable)
        super.onDestroy()
    }

    private fun pollInBackground() {
        Thread {
            try {
                val snapshot = fetchNotifySnapshot() ?: return@Thread
                val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                // One poll at a time reads and moves the last id, so a slow one posts no duplicate.
                synchronized(lastIdLock) {
                    val lastMessageId = prefs.getString(KEY_LAST_MESSAGE_ID, null)

                    mainHandler.post {
                        ShipyNotificationHelper.updateLauncherBadge(this, snapshot.totalUnread)
                    }

                    if (snapshot.messageId.startsWith("unread:")) {
                        return@Thread
                    }

                    if (lastMessageId == null) {
                        prefs.edit().putString(KEY_LAST_MESSAGE_ID, snapshot.messageId).apply()
                        return@Thread
                    }

                    if (snapshot.messageId == lastMessageId) {
                        return@Thread
                    }

                    prefs.edit().putString(KEY_LAST_MESSAGE_ID, snapshot.messageId).apply()
                }

                if (MainActivity.isInForeground) {
                    mainHandler.post {
                        ShipyNotificationHelper.playNotificationSound(this@ShipyMessageMonitorService)
                    }
                } else {
                    mainHandler.post {
                        ShipyNotificationHelper.showMessageNotification(
                            this@ShipyMessageMonitorService,
                            snapshot.title,
                            snapshot.body,
                            snapshot.conversationId,
                            playSound = true,
                        )
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    private fun fetchNotifySnapshot(): NotifySnapshot? {
        val cookie = CookieManager.getInstance().getCookie("https://messaging-portal.example/")
            ?: ""
        val connection = URL(POLL_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", "ShipyApp/1.0")
        if (cookie.isNotEmpty()) {
            connection.setRequestProperty("Cookie", cookie)
        }
        return try {
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299 || body.isBlank()) {
                return null
            }
            val json = JSONObject(body)
            if (!json.optBoolean("success", false)) {
                return null
            }
            val totalUnread = json.optInt("totalUnread", 0)
            val latest = json.optJSONObject("latestInbound")
            val messageId = latest?.optString("messageId", "")?.trim().orEmpty()
            // Without a message id, fall back to a synthetic one that never triggers a notification
            val id = messageId.ifBlank { "unread:$totalUnread" }
            val conversationId = latest?.optString("conversationId", "")?.trim().orEmpty()
            val title = latest?.let { chat ->
                chat.optString("phoneDisplay", chat.optString("phone", "New message"))
            } ?: "Shipy Hub"
            val preview = latest?.optString("preview", "New message") ?: "New message"
            NotifySnapshot(
                messageId = id,
                conversationId = conversationId,
                title = title,
                body = preview,
                totalUnread = totalUnread,
            )
        } finally {
            connection.disconnect()
        }
    }

    private data class NotifySnapshot(
        val messageId: String,
        val conversationId: String,
        val title: String,
        val body: String,
        val totalUnread: Int,
    )
}
