/*
 * Exposes methods to page JavaScript and forwards them to the credential store, the voice
 * recorder, the WebView host, the notification helper and the message monitor service. The
 * alerts_enabled flag in the shipy_message_monitor preferences is written here and read by the
 * boot receiver to decide on a restart after reboot. These methods run on a WebView thread, not
 * the main thread.
 */
package com.example.shipyapp

import android.content.Context
import android.webkit.JavascriptInterface

class ShipyAppJsBridge(
    context: Context,
    private val credentialStore: ShipyCredentialStore,
    private val voiceRecorder: ShipyNativeVoiceRecorder,
    private val webViewHost: ShipyWebViewHost,
) {
    /**
     * The application context is used for preferences, notifications and service calls, so they do
     * not depend on the Activity.
     */
    private val appContext = context.applicationContext

    @JavascriptInterface
    fun saveLogin(username: String, password: String) {
        // A blank username or password is ignored silently, and nothing is saved.
        if (username.isNotBlank() && password.isNotBlank()) {
            credentialStore.save(username, password)
        }
    }

    @JavascriptInterface
    fun clearLogin() {
        credentialStore.clear()
        // Logging out also turns alerts off and stops the monitor service.
        disableMessageAlerts()
    }

    @JavascriptInterface
    fun hasSavedLogin(): Boolean = credentialStore.hasCredentials()

    @JavascriptInterface
    fun hasMicrophonePermission(): Boolean {
        return webViewHost.hasRecordAudioPermission()
    }

    @JavascriptInterface
    fun enableMessageAlerts() {
        // The flag is set and the service started only if the host invokes this callback.
        webViewHost.requestNotificationPermissionIfNeeded {
            appContext.getSharedPreferences("shipy_message_monitor", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("alerts_enabled", true)
                .apply()
            ShipyMessageMonitorService.start(appContext)
        }
    }

    @JavascriptInterface
    fun disableMessageAlerts() {
        appContext.getSharedPreferences("shipy_message_monitor", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("alerts_enabled", false)
            .apply()
        ShipyMessageMonitorService.stop(appContext)
    }

    @JavascriptInterface
    fun notifyNewMessage(title: String, body: String, conversationId: String = "") {
        // In the foreground only the sound plays, and no notification is posted.
        if (MainActivity.isInForeground) {
            ShipyNotificationHelper.playNotificationSound(appContext)
            return
        }
        ShipyNotificationHelper.showMessageNotification(
            context = appContext,
            title = title,
            body = body,
            conversationId = conversationId,
            playSound = true,
        )
    }

    @JavascriptInterface
    fun playNotificationSound() {
        ShipyNotificationHelper.playNotificationSound(appContext)
    }

    @JavascriptInterface
    fun setUnreadBadge(count: Int) {
        // Negative counts are clamped, so -3 becomes 0.
        ShipyNotificationHelper.updateLauncherBadge(appContext, count.coerceAtLeast(0))
    }

    @JavascriptInterface
    fun startNativeVoice(): String {
        // Without permission a prompt is requested and an error string is returned instead of
        // starting, so the page must call again after the user grants access.
        if (!webViewHost.hasRecordAudioPermission()) {
            webViewHost.requestMicrophonePermissionIfNeeded()
            return "Microphone permission not granted. Please allow microphone and try again."
        }
        return voiceRecorder.start()
    }

    @JavascriptInterface
    fun stopNativeVoice(): String = voiceRecorder.stop()

    @JavascriptInterface
    fun cancelNativeVoice(): String = voiceRecorder.cancel()

    @JavascriptInterface
    fun pauseNativeVoice(): String = voiceRecorder.pause()

    @JavascriptInterface
    fun resumeNativeVoice(): String = voiceRecorder.resume()

    @JavascriptInterface
    fun isNativeVoiceRecording(): Boolean = voiceRecorder.isRecording()

    @JavascriptInterface
    fun usesNativeVoice(): Boolean = true
}
