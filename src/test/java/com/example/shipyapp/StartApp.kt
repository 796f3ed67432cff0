/*
 * Boots the app under Robolectric with the in-memory keystore installed, then prints the
 * Application class, the WebView's last loaded URL and its bridge class.
 */
package com.example.shipyapp

import com.example.shipyapp.stubs.AndroidKeyStoreStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the app under Robolectric, its host here: the Application from the manifest, then
 * MainActivity as the launcher starts it. Not a test; run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        try {
            val (_, webView) = launchMain()
            println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
            println("MainActivity shows ${webView.shadow.lastLoadedUrl}, bridge ShipyApp: ${webView.bridge.javaClass.name}")
        } finally {
            // In finally so a failing launch still removes the global provider and its stored
            // keys.
            AndroidKeyStoreStandIn.uninstall()
        }
    }
}
