/*
 * At process start, preloads the notification sound and makes sure notification channels exist. It
 * then clears the WebView cache once each time the installed versionCode differs from the one last
 * stored in preferences.
 */
package com.example.shipyapp

import android.app.Application
import android.webkit.WebView

class ShipyAppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        ShipyNotificationSound.preload(this)
        ShipyNotificationHelper.ensureChannels(this)
        clearWebCacheIfAppUpdated()
    }

    /** Clears the WebView cache once whenever the app's versionCode changes. */
    private fun clearWebCacheIfAppUpdated() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        // On a first run the default 0 differs from any nonzero code, so the cache is cleared.
        val lastCode = prefs.getInt(KEY_LAST_VERSION, 0)
        val currentCode = try {
            packageManager.getPackageInfo(packageName, 0).versionCode
        } catch (_: Exception) {
            APP_VERSION_CODE
        }
        if (lastCode == currentCode) return
        try {
            // A throwaway WebView is created only to clear the cache.
            WebView(this).clearCache(true)
        } catch (_: Exception) {
            // WebView unavailable; ignore.
        }
        // The code is stored even when clearing threw, so the clear is not retried until the
        // versionCode changes again.
        prefs.edit().putInt(KEY_LAST_VERSION, currentCode).apply()
    }

    companion object {
        private const val PREFS_NAME = "shipy_app"
        private const val KEY_LAST_VERSION = "last_version_code"
        // Fallback when the installed versionCode can't be read.
        private const val APP_VERSION_CODE = 3
    }
}
