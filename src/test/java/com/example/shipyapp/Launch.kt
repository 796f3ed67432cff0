/*
 * Test helpers for Robolectric. launchMain builds and sets up MainActivity, lets the main looper
 * run 100 ms of work, and then finds the WebView in the decor view. The shadow and bridge
 * extensions expose the WebView's Robolectric shadow and the object registered under the name
 * ShipyApp. answerPermissionDialog takes the permission request the activity started, grants the
 * names in the app when asked, feeds back a result in the platform's format, and idles the looper
 * so the result callbacks run.
 */
package com.example.shipyapp

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWebView

/** Launches MainActivity as Android does and runs one frame, so the Compose screen makes its WebView. */
fun launchMain(
    intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java),
    savedState: Bundle? = null,
): Pair<ActivityController<MainActivity>, WebView> {
    // The spinner animates forever: a paused choreographer lets the looper go idle.
    ShadowChoreographer.setPaused(true)
    // setup() takes the activity through create, start, resume and visible; the overload that
    // takes a Bundle also restores that saved state.
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        .run { if (savedState == null) setup() else setup(savedState) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // checkNotNull fails the test at once if the screen made no WebView.
    return controller to checkNotNull(controller.get().window.decorView.findWebView())
}

/**
 * Depth-first search: returns the view itself if it is a WebView, otherwise the first match among
 * its children in order.
 */
private fun View.findWebView(): WebView? =
    this as? WebView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findWebView() } }

val WebView.shadow: ShadowWebView get() = shadowOf(this)

val WebView.bridge: ShipyAppJsBridge get() = shadow.getJavascriptInterface("ShipyApp") as ShipyAppJsBridge

/** Answers the permission dialog the activity shows, as the user would. */
fun Activity.answerPermissionDialog(grant: Boolean) {
    val dialog = shadowOf(this).nextStartedActivityForResult.intent
    val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
    // Granting in the shadow app first makes later checkSelfPermission calls agree with the result
    // that is delivered.
    if (grant) shadowOf(application).grantPermissions(*names)
    val results = IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
    val answer = Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
    shadowOf(this).receiveResult(dialog, Activity.RESULT_OK, answer)
    shadowOf(Looper.getMainLooper()).idle()
}
