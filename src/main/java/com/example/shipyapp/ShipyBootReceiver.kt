/*
 * After device boot, restarts the message monitor service only if alerts were enabled through the
 * bridge's alerts_enabled flag, which defaults to false.
 */
package com.example.shipyapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShipyBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val enabled = context.getSharedPreferences("shipy_message_monitor", Context.MODE_PRIVATE)
            .getBoolean("alerts_enabled", false)
        if (!enabled) return
        ShipyMessageMonitorService.start(context)
    }
}
