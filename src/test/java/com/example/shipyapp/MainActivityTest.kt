/*
 * Robolectric tests of MainActivity and how it wires up its WebView. Each test launches the
 * activity through launchMain, with AndroidKeyStoreStandIn installed before the test and removed
 * after it. The tests drive the screen through its outer edges: intents, the back dispatcher,
 * lifecycle calls, the WebViewClient's shouldOverrideUrlLoading and onPageFinished, the chrome
 * client's window calls and the ShipyApp bridge. They then read the results from the WebView
 * shadow, the shadow activity and shared preferences.
 */
package com.example.shipyapp

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.example.shipyapp.stubs.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @After
    fun uninstallKeyStore() = AndroidKeyStoreStandIn.uninstall()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)

    /**
     * A minimal WebResourceRequest: a GET made with a user gesture and no headers, for the main
     * frame unless stated otherwise.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the client's decision: false means the WebView loads the URL itself, and true means
     * the app took it over.
     */
    private fun WebView.navigate(url: String, mainFrame: Boolean = true) =
        shadow.webViewClient.shouldOverrideUrlLoading(this, request(url, mainFrame))

    @Test
    fun startUpCreatesChannelsAndRecordsTheVersionWhoseCacheWasCleared() {
        assertTrue(app is ShipyAppApplication)
        // Two channels exist before any activity starts, the same number
        // ShipyNotificationHelper.ensureChannels creates.
        assertEquals(2, app.getSystemService(NotificationManager::class.java)!!.notificationChannels.size)
        // Right after start-up, the shipy_app preferences are expected to hold 3 under
        // last_version_code.
        assertEquals(3, app.getSharedPreferences("shipy_app", Context.MODE_PRIVATE).getInt("last_version_code", 0))
    }

    @Test
    fun launchLoadsHomeWithTheBridgeAndAsksForPermissions() {
        val (controller, webView) = launchMain()
        assertEquals(SHIPY_HOME_URL, webView.shadow.lastLoadedUrl)
        assertNotNull(webView.bridge)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The app identifies itself by adding a suffix to the WebView's user agent.
        assertTrue(webView.settings.userAgentString.endsWith(" ShipyApp/1.0"))
        val activity = controller.get()
        // One dialog at a time: notifications are asked once the microphone is answered.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Denying the microphone frees the queue, so the notification dialog comes next.
        activity.answerPermissionDialog(grant = false)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun launchOpensAnAllowedDataUriElseHome() {
        assertEquals("https://shop.store.example/p/1", launchMain(view("https://shop.store.example/p/1")).second.shadow.lastLoadedUrl)
        // A host that only begins with the allowed domain as a label is refused, and so is a
        // non-web scheme; both fall back to the home URL.
        assertEquals(SHIPY_HOME_URL, launchMain(view("https://store.example.evil.test/")).second.shadow.lastLoadedUrl)
        assertEquals(SHIPY_HOME_URL, launchMain(view("ftp://store.example/")).second.shadow.lastLoadedUrl)
    }

    @Test
    fun launchWithAConversationOpensItFilteredBySavedUser() {
        // The username is saved with spaces around it, and the URL is expected to carry it
        // trimmed.
        ShipyCredentialStore(app).save(" agent 7 ", "secret")
        val intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_CONVERSATION_ID, "c/1")
        val url = Uri.parse(launchMain(intent).second.shadow.lastLoadedUrl)
        // Parameters are checked one by one, so their order in the query does not matter.
        assertEquals("${SHIPY_HOME_URL}index.php", url.buildUpon().clearQuery().toString())
        assertEquals("whatsapp", url.getQueryParameter("tab"))
        assertEquals("c/1", url.getQueryParameter("wa_open"))
        assertEquals("agent 7", url.getQueryParameter("agent_filter"))
    }

    @Test
    fun newIntentOpensTheConversationInThePageOrLoadsTheUrl() {
        val (controller, webView) = launchMain()
        // The id holds a quote, a backslash and a newline; the expected script has the quote and
        // backslash escaped and no newline.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_CONVERSATION_ID, "a'b\\c\n"))
        assertTrue(webView.shadow.lastEvaluatedJavascript.contains("var id='a\\'b\\\\c';"))
        controller.newIntent(view("https://store.example/orders"))
        assertEquals("https://store.example/orders", webView.shadow.lastLoadedUrl)
    }

    @Test
    fun backClosesTheChatThenGoesBackThenFinishes() {
        val (controller, webView) = launchMain()
        val activity = controller.get()
        webView.shadow.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        // The back handler asks the page through JavaScript; an answer of 1 means the page closed
        // its chat itself, so no history step is taken.
        webView.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("1")
        assertEquals(0, webView.shadow.goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        // An answer of 0 with history available makes back go one page back.
        webView.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertEquals(1, webView.shadow.goBackInvocations)
        webView.shadow.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // An answer of 0 with no history left finishes the activity.
        webView.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun lifecycleTracksForegroundAndSavesAndRestoresTheWebView() {
        val (controller, webView) = launchMain()
        // A static flag that the activity's resume and pause keep in step; other tests set it
        // directly.
        assertTrue(MainActivity.isInForeground)
        controller.pause()
        assertFalse(MainActivity.isInForeground)
        assertTrue(webView.shadow.wasOnPauseCalled())
        // A history entry is pushed before saving, so the restored screen has a page other than
        // home to show.
        webView.shadow.pushEntryToHistory("https://store.example/orders")
        val state = Bundle()
        controller.saveInstanceState(state).stop().destroy()
        assertTrue(webView.shadow.wasDestroyCalled())

        val restored = launchMain(savedState = state).second
        // The saved page comes back instead of the start URL.
        assertEquals("https://store.example/orders", restored.shadow.lastLoadedUrl)
    }

    @Test
    fun navigationKeepsStoreAndOAuthHostsAndOpensOthersOutside() {
        val webView = launchMain().second
        assertFalse(webView.navigate("https://m.store.example/cart"))
        assertFalse(webView.navigate("https://www.facebook.com/login"))
        // A host outside the allowed list is handed to another app with ACTION_VIEW, and the
        // WebView does not load it.
        assertTrue(webView.navigate("https://notstore.example/"))
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://notstore.example/", outside.dataString)
        // A subframe navigation is taken over and loaded into the WebView as its main page.
        assertTrue(webView.navigate("https://store.example/frame", mainFrame = false))
        assertEquals("https://store.example/frame", webView.shadow.lastLoadedUrl)
        // A link that no installed app handles is dropped instead of crashing the app.
        shadowOf(app).checkActivities(true)
        assertTrue(webView.navigate("unknown-scheme://open"))
    }

    @Test
    fun windowsThePageOpensGetTheSameSettingsAndRules() {
        val webView = launchMain().second
        val transport = webView.WebViewTransport()
        // The transport travels in Message.obj, the way the WebView passes it for a popup;
        // onCreateWindow fills it in and sends the message.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(webView.shadow.webChromeClient.onCreateWindow(webView, false, true, message))
        val window = transport.webView!!
        assertTrue(window.settings.javaScriptEnabled && window.settings.supportMultipleWindows())
        assertNotNull(window.parent)
        // The popup follows the same navigation rule, so an unlisted host leaves the app.
        assertTrue(window.navigate("https://elsewhere.example/"))
        assertEquals("https://elsewhere.example/", shadowOf(app).nextStartedActivity.dataString)
        webView.shadow.webChromeClient.onCloseWindow(window)
        assertNull(window.parent)
    }

    @Test
    fun storePagesGetTheLoginHookAndAutoLoginRunsOnceUntilLogout() {
        val store = ShipyCredentialStore(app)
        // The quote in the password goes through buildAutoLoginJs; the test only requires the
        // script that runs to equal that method's output.
        store.save("agent", "pw\"1")
        val webView = launchMain().second
        val client = webView.shadow.webViewClient
        // On the first finished page the page is asked whether it shows a login form, and an
        // answer of true runs the auto-login script.
        client.onPageFinished(webView, SHIPY_HOME_URL)
        assertEquals(ShipyLoginHelper.HAS_LOGIN_FORM_JS, webView.shadow.lastEvaluatedJavascript)
        webView.shadow.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(ShipyLoginHelper.buildAutoLoginJs("agent", "pw\"1"), webView.shadow.lastEvaluatedJavascript)

        // Auto-login has already run once, so this finish only installs the login hook.
        client.onPageFinished(webView, SHIPY_HOME_URL)
        assertEquals(ShipyLoginHelper.LOGIN_HOOK_JS, webView.shadow.lastEvaluatedJavascript)

        // The logout URL still loads in the WebView, but it wipes the stored login, which lets
        // auto-login run again after the next save.
        assertFalse(webView.navigate("https://store.example/index.php?logout=1"))
        assertFalse(store.hasCredentials())
        store.save("agent", "pw")
        client.onPageFinished(webView, SHIPY_HOME_URL)
        assertEquals(ShipyLoginHelper.HAS_LOGIN_FORM_JS, webView.shadow.lastEvaluatedJavascript)
    }

    @Test
    fun bridgeSavesAndClearsTheLoginAndClearingTurnsAlertsOff() {
        val bridge = launchMain().second.bridge
        bridge.saveLogin("agent", "pw")
        assertTrue(bridge.hasSavedLogin())
        // A blank password is ignored, so the first saved user stays.
        bridge.saveLogin("other", " ")
        assertEquals("agent", ShipyCredentialStore(app).getUsername())
        val alerts = app.getSharedPreferences("shipy_message_monitor", Context.MODE_PRIVATE)
        alerts.edit().putBoolean("alerts_enabled", true).apply()
        // Clearing the login also turns message alerts off in the monitor's preferences.
        bridge.clearLogin()
        assertFalse(bridge.hasSavedLogin())
        assertFalse(alerts.getBoolean("alerts_enabled", true))
    }

    @Test
    fun voiceNeedsTheMicrophoneThenRecordsAndHandsOverOrDiscards() {
        val (controller, webView) = launchMain()
        // Both start-up dialogs are denied so the queue is empty before the bridge asks again.
        repeat(2) { controller.get().answerPermissionDialog(grant = false) }
        val bridge = webView.bridge
        assertTrue(bridge.usesNativeVoice())
        // Without RECORD_AUDIO the bridge refuses and queues a new microphone request, which the
        // next assertion checks.
        assertEquals("Microphone permission not granted. Please allow microphone and try again.", bridge.startNativeVoice())
        assertFalse(bridge.isNativeVoiceRecording())
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.single())

        // Granting directly in the shadow app means no dialog has to be answered.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(bridge.hasMicrophonePermission())
        assertEquals("Recording started.", bridge.startNativeVoice())
        assertEquals("Recording paused.", bridge.pauseNativeVoice())
        assertEquals("Recording resumed.", bridge.resumeNativeVoice())
        assertTrue(bridge.isNativeVoiceRecording())
        assertTrue(bridge.stopNativeVoice().startsWith("data:audio/mp4;base64,"))
        assertFalse(bridge.isNativeVoiceRecording())
        // Once the data URL has been handed over, a second stop finds no session.
        assertEquals("Not recording.", bridge.stopNativeVoice())

        bridge.startNativeVoice()
        assertEquals("Recording cancelled.", bridge.cancelNativeVoice())
        // Stop and cancel both delete their temp files, so no voice file is left in the cache.
        assertEquals(0, app.cacheDir.listFiles { f -> f.name.startsWith("voice") }!!.size)
    }
}
