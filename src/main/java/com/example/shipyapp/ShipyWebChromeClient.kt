/*
 * Handles the WebView's chrome events for the app screen. Page progress drives a loading flag. A
 * microphone request from the page is checked against the app's own RECORD_AUDIO grant, which
 * ShipyWebViewHost reports. A window the page opens gets a new WebView stacked over the content
 * view, and that view is removed when the page closes it.
 */
package com.example.shipyapp

import android.content.Context
import android.os.Message
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

class ShipyWebChromeClient(
    private val context: Context,
    private val webViewHost: ShipyWebViewHost,
    private val onLoadingChanged: (Boolean) -> Unit,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        // Loading stays true until progress reaches 100: a progress of 40 reports true, and 100
        // reports false.
        onLoadingChanged(newProgress < 100)
    }

    /** The page may use the microphone only while the app holds RECORD_AUDIO. */
    override fun onPermissionRequest(request: PermissionRequest) {
        val audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE
        when {
            audio !in request.resources -> request.deny()
            webViewHost.hasRecordAudioPermission() -> request.grant(arrayOf(audio))
            else -> {
                webViewHost.requestMicrophonePermissionIfNeeded()
                // The page is denied even while the app asks the user, so the page has to ask
                // again once the permission is granted.
                request.deny()
            }
        }
    }

    /** A window the page opens gets its own WebView, with the same settings and rules, over the page. */
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message,
    ): Boolean {
        val content = view.rootView.findViewById<ViewGroup>(android.R.id.content) ?: return false
        val window = WebView(context)
        applyWebViewSettings(window)
        window.webViewClient = createShipyWebViewClient(context)
        // The same client instance serves the popup, so popups it opens and its microphone
        // requests follow these rules too.
        window.webChromeClient = this
        content.addView(window, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        (resultMsg.obj as WebView.WebViewTransport).webView = window
        resultMsg.sendToTarget()
        return true
    }

    override fun onCloseWindow(window: WebView) {
        (window.parent as? ViewGroup)?.removeView(window)
        window.destroy()
    }
}
