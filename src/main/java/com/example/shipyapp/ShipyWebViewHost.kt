/*
 * Shows permission dialogs one at a time through a queue. Each request is a launch lambda that is
 * appended on the UI thread, and it launches only when no dialog is showing. Both result callbacks
 * call showNextRequest, which pops the next lambda and sets requestShown to whether one was
 * launched, so the queue drains dialog by dialog. Notification callers also register callbacks
 * that run only if that permission is granted.
 */
package com.example.shipyapp

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runtime permissions for the WebView screen. Made in onCreate, before the activity starts, so its
 * permission requests can be registered.
 */
class ShipyWebViewHost(private val activity: ComponentActivity) {

    // Android denies at once a permission request made while another is shown, so requests wait
    // their turn. These are touched on the main thread only.
    private val waitingRequests = ArrayDeque<() -> Unit>()
    private var requestShown = false
    /**
     * Callbacks from every notification request waiting on the same answer: one grant runs them
     * all, and a denial drops them.
     */
    private val onNotificationGranted = mutableListOf<() -> Unit>()

    private val microphoneRequest =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { showNextRequest() }

    private val notificationRequest =
        activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val callbacks = onNotificationGranted.toList()
            onNotificationGranted.clear()
            if (granted) callbacks.forEach { it() }
            showNextRequest()
        }

    fun hasRecordAudioPermission(): Boolean = isGranted(Manifest.permission.RECORD_AUDIO)

    fun requestMicrophonePermissionIfNeeded() {
        if (hasRecordAudioPermission()) return
        request { microphoneRequest.launch(Manifest.permission.RECORD_AUDIO) }
    }

    /** Runs [onGranted] once notifications may be posted, asking for the permission first on API 33+. */
    fun requestNotificationPermissionIfNeeded(onGranted: () -> Unit = {}) {
        // Below API 33 notifications need no runtime permission, so the callback runs at once on
        // the caller's thread.
        if (Build.VERSION.SDK_INT < 33 || isGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            onGranted()
            return
        }
        // The bridge calls this from its own thread.
        activity.runOnUiThread {
            onNotificationGranted += onGranted
            request { notificationRequest.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    private fun request(launch: () -> Unit) = activity.runOnUiThread {
        waitingRequests.addLast(launch)
        if (!requestShown) showNextRequest()
    }

    private fun showNextRequest() {
        val launch = waitingRequests.removeFirstOrNull()
        // Reset to false when the queue is empty, so the next request() launches at once.
        requestShown = launch != null
        launch?.invoke()
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
