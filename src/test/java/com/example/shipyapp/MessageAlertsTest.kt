/*
 * Tests the message monitor service, the boot receiver and the bridge's alert calls. A
 * MessagingPortalStandIn is created with the session cookie it expects, CookieManager holds a
 * cookie for the portal URL, and inbound messages are added before each poll. Progress is read
 * from the monitor preferences (last_inbound_message_id and alerts_enabled), from notifications
 * tagged with a conversation id, and from the largest notification number, which the tests treat
 * as the launcher badge.
 */
package com.example.shipyapp

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.webkit.CookieManager
import com.example.shipyapp.stubs.MessagingPortalStandIn
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageAlertsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val monitorPrefs = app.getSharedPreferences("shipy_message_monitor", Context.MODE_PRIVATE)
    private val portalUrl = "https://messaging-portal.example/"

    private fun posted(conversationId: String): StatusBarNotification? =
        notifications.activeNotifications.firstOrNull { it.tag == conversationId }

    private fun openedConversation(notification: StatusBarNotification) =
        shadowOf(notification.notification.contentIntent).savedIntent.getStringExtra(MainActivity.EXTRA_CONVERSATION_ID)

    /**
     * The largest number among active notifications, or 0 when none are posted.
     */
    private fun badge(): Int = notifications.activeNotifications.maxOfOrNull { it.notification.number } ?: 0

    private fun lastMessageId() = monitorPrefs.getString("last_inbound_message_id", null)

    /** Runs the monitor's next poll, whose request runs on its own thread, until [done] or a while has passed. */
    private fun poll(after: Duration, done: () -> Boolean = { false }) {
        shadowOf(Looper.getMainLooper()).idleFor(after)
        // The request runs off the main thread, so this idles the looper and sleeps 20 ms, up to
        // 100 times or about 2 seconds, until done() holds.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun monitorStoresTheFirstMessageSilentlyAndAlertsNewOnesByForeground() {
        MessagingPortalStandIn("PHPSESSID=s1").use { portal ->
            CookieManager.getInstance().setCookie(portalUrl, "PHPSESSID=s1")
            portal.addInbound("m1", "c1", "15550001", "Hello")
            // The test expects the monitor to post only while this flag is false.
            MainActivity.isInForeground = false
            val service = Robolectric.buildService(ShipyMessageMonitorService::class.java).create()
            assertTrue(shadowOf(service.get()).lastForegroundNotification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

            // The first poll only records m1 as the last seen id: nothing is posted for c1, but
            // the badge shows 1 unread.
            poll(Duration.ZERO) { lastMessageId() == "m1" }
            assertEquals("m1", lastMessageId())
            assertEquals(1, badge())
            assertNull(posted("c1"))

            portal.addInbound("m2", "c2", "15550002", "Are you there?")
            // Advancing the main looper by 15 seconds is expected to reach the service's next
            // poll.
            poll(Duration.ofSeconds(15)) { posted("c2") != null }
            assertEquals("Are you there?", posted("c2")!!.notification.extras.getString("android.text"))
            // The notification's tap intent carries c2 as the conversation to open in
            // MainActivity.
            assertEquals("c2", openedConversation(posted("c2")!!))
            assertEquals(2, badge())

            MainActivity.isInForeground = true
            portal.addInbound("m3", "c3", "15550003", "Hi")
            // In the foreground m3 is still recorded, but no notification is posted.
            poll(Duration.ofSeconds(15)) { lastMessageId() == "m3" }
            assertEquals("m3", lastMessageId())
            assertNull(posted("c3"))
            service.destroy()
        }
    }

    @Test
    fun monitorIgnoresAPortalWithoutSessionOrMessageIdAndStopsOnRequest() {
        MessagingPortalStandIn("PHPSESSID=s1").use { portal ->
            CookieManager.getInstance().setCookie(portalUrl, "PHPSESSID=s1")
            val service = Robolectric.buildService(ShipyMessageMonitorService::class.java).create()
            poll(Duration.ZERO)
            // No message id: the synthetic unread:0 is never kept.
            assertNull(lastMessageId())

            // Without the session cookie, m1 is neither recorded nor counted in the badge.
            CookieManager.getInstance().removeAllCookies(null)
            portal.addInbound("m1", "c1", "15550001", "Hello")
            poll(Duration.ofSeconds(15))
            assertNull(lastMessageId())
            assertEquals(0, badge())

            // The stop action intent makes the service stop itself.
            service.withIntent(Intent("com.example.shipyapp.action.STOP_MONITOR")).startCommand(0, 1)
            assertTrue(shadowOf(service.get()).isStoppedBySelf)
            service.destroy()
        }
    }

    @Test
    fun alertsStartOnceNotificationsAreAllowedAndStopWhenDisabled() {
        val (controller, webView) = launchMain()
        // Both start-up dialogs are denied so that the alerts request shows its own dialog.
        repeat(2) { controller.get().answerPermissionDialog(grant = false) }
        val bridge = webView.bridge
        bridge.enableMessageAlerts()
        // Until the notification dialog is answered, alerts stay off and no service is started.
        assertFalse(monitorPrefs.getBoolean("alerts_enabled", false))
        assertNull(shadowOf(app).nextStartedService)

        // Granting runs the queued callback, which turns alerts on and starts the monitor service.
        controller.get().answerPermissionDialog(grant = true)
        assertTrue(monitorPrefs.getBoolean("alerts_enabled", false))
        assertEquals(ShipyMessageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // A stored last id is expected to be removed when alerts are turned off.
        monitorPrefs.edit().putString("last_inbound_message_id", "m9").apply()
        bridge.disableMessageAlerts()
        assertFalse(monitorPrefs.getBoolean("alerts_enabled", true))
        assertEquals(ShipyMessageMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertNull(lastMessageId())
    }

    @Test
    fun bootRestartsTheMonitorOnlyWhenAlertsWereLeftOn() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedService)

        monitorPrefs.edit().putBoolean("alerts_enabled", true).apply()
        // A package-replaced broadcast does not start the monitor, even with alerts on.
        ShipyBootReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertNull(shadowOf(app).nextStartedService)
        // A boot with alerts left on starts the monitor again.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShipyMessageMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun bridgeNotifiesOnlyWhenBehindAndKeepsTheBadgeAtZeroOrMore() {
        val bridge = launchMain().second.bridge
        MainActivity.isInForeground = false
        bridge.notifyNewMessage("Ann", "Hi", "c9")
        assertEquals("c9", openedConversation(posted("c9")!!))
        MainActivity.isInForeground = true
        bridge.notifyNewMessage("Bob", "Yo", "c10")
        assertNull(posted("c10"))

        bridge.setUnreadBadge(4)
        assertEquals(4, badge())
        // A negative count clears the badge instead of going below zero.
        bridge.setUnreadBadge(-3)
        assertEquals(0, badge())
    }
}
