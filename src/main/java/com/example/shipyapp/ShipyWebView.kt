/*
 * Hosts the store site in an Android WebView inside Compose and decides, for each navigation,
 * whether a URL stays in the app or goes to an external activity. isAllowedInApp and isAllowedHost
 * check navigation by scheme and host suffix. isStorePage narrows that to https store pages, which
 * are the only pages where login scripts run. ShipyWebView applies the settings, JavaScript
 * bridge, clients and first load once, in its view factory. Its client clears saved credentials on
 * logout URLs and, after each store page finishes, injects a login hook and makes at most one
 * auto-login attempt until the next logout.
 */
package com.example.shipyapp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView

const val SHIPY_HOME_URL = "https://store.example/"

/**
 * A lowercased host matches either exactly or as a dot-separated suffix, so shop.store.example
 * passes while otherstore.example does not.
 */
private val ALLOWED_HOST_SUFFIXES = listOf("store.example")
/**
 * Sign-in hosts that may stay inside the WebView although they are not store pages; isStorePage
 * does not accept them, so no login scripts run there.
 */
private val OAUTH_HOSTS = setOf(
    "facebook.com",
    "www.facebook.com",
    "m.facebook.com",
    "web.facebook.com"
)

/**
 * True only for http or https URLs whose host passes isAllowedHost; a missing scheme or any parse
 * exception yields false, which sends the URL out of the app.
 */
fun isAllowedInApp(url: String): Boolean {
    return try {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return false
        isAllowedHost(uri.host)
    } catch (_: Exception) {
        false
    }
}

/**
 * Stricter than isAllowedInApp: it requires https and a store host, so an http store URL or a
 * sign-in host returns false. It decides where the login hook and auto-login scripts may run.
 */
private fun isStorePage(url: String?): Boolean {
    if (url == null) return false
    return try {
        val uri = Uri.parse(url)
        if (uri.scheme?.lowercase() != "https") return false
        val h = uri.host?.lowercase() ?: return false
        ALLOWED_HOST_SUFFIXES.any { h == it || h.endsWith(".$it") }
    } catch (_: Exception) {
        false
    }
}

/**
 * Case-insensitive: the host is lowercased first, then checked against the sign-in hosts before
 * the store suffixes.
 */
private fun isAllowedHost(host: String?): Boolean {
    if (host == null) return false
    val h = host.lowercase()
    if (OAUTH_HOSTS.any { h == it || h.endsWith(".$it") }) return true
    return ALLOWED_HOST_SUFFIXES.any { h == it || h.endsWith(".$it") }
}

/**
 * Changes this WebView's settings and also the process-wide CookieManager, so accepting cookies
 * here affects every WebView in the app. The user agent gets ShipyApp/1.0 appended to the default
 * instead of being replaced.
 */
fun applyWebViewSettings(webView: WebView) {
    with(webView.settings) {
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        loadWithOverviewMode = false
        useWideViewPort = true
        builtInZoomControls = false
        displayZoomControls = false
        // Multiple-window support together with automatic window opening lets page scripts request
        // new windows, which the chrome client then receives.
        setSupportMultipleWindows(true)
        javaScriptCanOpenWindowsAutomatically = true
        mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        mediaPlaybackRequiresUserGesture = false
        userAgentString = "$userAgentString ShipyApp/1.0"
    }
    webView.setBackgroundColor(Color.WHITE)
    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(webView, true)
    }
}

/**
 * A client that only routes navigation, with none of the logout or login handling that
 * ShipyWebView's own client adds.
 */
fun createShipyWebViewClient(context: Context): WebViewClient {
    return object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            return handleNavigation(context, view, request.url.toString(), request.isForMainFrame)
        }

        /**
         * The older overload has no frame information, so handleNavigation treats every call as a
         * main-frame load.
         */
        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            return handleNavigation(context, view, url)
        }
    }
}

/**
 * Returns true when it has handled the URL itself, telling the WebView not to load it; false lets
 * the WebView load it normally.
 */
private fun handleNavigation(
    context: Context,
    view: WebView,
    url: String,
    isForMainFrame: Boolean = true
): Boolean {
    // Disallowed URLs, including custom schemes and outside hosts, go to an ACTION_VIEW intent. If
    // no app can open one, it is dropped silently but still returns true, so the WebView never
    // loads it.
    if (!isAllowedInApp(url)) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: ActivityNotFoundException) {
        }
        return true
    }
    // An allowed URL requested by a subframe is loaded into the whole WebView rather than into
    // that frame.
    if (!isForMainFrame) {
        view.loadUrl(url)
        return true
    }
    return false
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ShipyWebView(
    modifier: Modifier = Modifier,
    restoredState: Bundle? = null,
    startUrl: String = SHIPY_HOME_URL,
    credentialStore: ShipyCredentialStore,
    webViewHost: ShipyWebViewHost,
    onWebViewReady: (WebView) -> Unit = {}
) {
    // remember keeps the login flag and the recorder across recompositions, so the auto-login
    // guard survives redraws of this composable.
    val context = LocalContext.current
    var isLoading by remember { mutableStateOf(true) }
    val loginState = remember { LoginAttemptState() }
    val voiceRecorder = remember { ShipyNativeVoiceRecorder(context) }

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The factory runs once when the view is created, so settings, bridge, clients and the
        // first load are set up a single time.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    applyWebViewSettings(this)
                    // Registers the bridge under the JavaScript name ShipyApp; adding it before
                    // loadUrl lets the first page already see it.
                    addJavascriptInterface(
                        ShipyAppJsBridge(
                            context,
                            credentialStore,
                            voiceRecorder,
                            webViewHost
                        ),
                        "ShipyApp"
                    )
                    // Logout is checked in onPageStarted and in both overloads, so credentials are
                    // cleared whether the logout URL arrives as a navigation request or as a
                    // direct load that skips shouldOverrideUrlLoading.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: Bitmap?
                        ) {
                            // If the user is navigating to the logout URL, wipe saved credentials.
                            if (url != null && ShipyLoginHelper.isLogoutUrl(url)) {
                                credentialStore.clear()
                                // Resetting the flag lets saved credentials trigger one new
                                // auto-login after the next sign-in.
                                loginState.autoAttempted = false
                            }
                        }

                        override fun shouldOverrideUrlLoading(
                            view: WebView,
                            request: WebResourceRequest
                        ): Boolean {
                            val url = request.url.toString()
                            // Also clear credentials when a navigation goes to the logout URL
                            if (ShipyLoginHelper.isLogoutUrl(url)) {
                                credentialStore.clear()
                                loginState.autoAttempted = false
                            }
                            return handleNavigation(context, view, url, request.isForMainFrame)
                        }

                        @Suppress("DEPRECATION")
                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                            if (ShipyLoginHelper.isLogoutUrl(url)) {
                                credentialStore.clear()
                                loginState.autoAttempted = false
                            }
                            return handleNavigation(context, view, url)
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Hides the spinner on any finished page, store or not, before the
                            // early returns.
                            isLoading = false
                            if (view == null) return
                            if (!isStorePage(url)) return

                            // Inject login-capture hook on every store page
                            view.evaluateJavascript(ShipyLoginHelper.LOGIN_HOOK_JS, null)

                            // Auto-login if we have saved credentials and the page has a login form
                            val savedUsername = credentialStore.getUsername()
                            val savedPassword = credentialStore.getPassword()
                            // Both credentials must be saved; if either is missing, no form check
                            // runs.
                            if (!loginState.autoAttempted && savedUsername != null && savedPassword != null) {
                                // The callback receives the script result as a JSON string, so a
                                // boolean true arrives as the text true. The callback runs later,
                                // so the flag and the current URL are checked again in case
                                // another attempt started or the page navigated away meanwhile.
                                view.evaluateJavascript(ShipyLoginHelper.HAS_LOGIN_FORM_JS) { result ->
                                    if (result == "true" && !loginState.autoAttempted && isStorePage(view.url)) {
                                        // Set before injecting, so a second page finish cannot
                                        // inject the credentials twice.
                                        loginState.autoAttempted = true
                                        val js = ShipyLoginHelper.buildAutoLoginJs(savedUsername, savedPassword)
                                        view.evaluateJavascript(js, null)
                                    }
                                }
                            }
                        }
                    }
                    // The chrome client also reports loading changes through this callback,
                    // keeping isLoading in step with page progress.
                    webChromeClient = ShipyWebChromeClient(
                        context,
                        webViewHost
                    ) { loading -> isLoading = loading }
                    // A saved state restores the history and current page, so startUrl is only
                    // loaded on a fresh start.
                    if (restoredState != null) {
                        restoreState(restoredState)
                    } else {
                        loadUrl(startUrl)
                    }
                    // Called once, after the first load or restore has started.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Drawn over the WebView while isLoading holds; since it starts true, it covers the first
        // load.
        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
        }
    }
}
