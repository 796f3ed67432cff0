/*
 * Hosts a Compose WebView whose start URL comes from the launching intent. A conversation id extra
 * becomes a WhatsApp-tab dashboard URL, an allowed data URI is used as is, and anything else falls
 * back to the home URL. The WebView reaches the activity only through the onWebViewReady callback;
 * back handling, new intents, lifecycle pause and resume, state saving and destroy all go through
 * that stored reference. A back press first runs a script that may close an open chat, and only
 * when nothing was closed does it navigate back or finish. isInForeground follows onResume and
 * onPause, and the JS bridge reads it to choose between a sound and a notification.
 */
package com.example.shipyapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import com.example.shipyapp.ui.theme.ShipyAppTheme

class MainActivity : ComponentActivity() {
	private lateinit var webViewHost: ShipyWebViewHost
	private var webView: WebView? = null
	private val launchUrlState = mutableStateOf(SHIPY_HOME_URL)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Resolved before setContent so that the first composition reads the intent's URL rather
		// than the default.
		launchUrlState.value = resolveLaunchUrl(intent)
		webViewHost = ShipyWebViewHost(this)
		webViewHost.requestMicrophonePermissionIfNeeded()
		webViewHost.requestNotificationPermissionIfNeeded()

		WindowCompat.setDecorFitsSystemWindows(window, true)

		setContent {
			ShipyAppTheme(darkTheme = false, dynamicColor = false) {
				val context = LocalContext.current
				val credentialStore = remember { ShipyCredentialStore(context) }
				// remember reads the value once, so startUrl stays the URL seen at first
				// composition even if launchUrlState changes later.
				val startUrl = remember { launchUrlState.value }

				// Keyed on the activity, so the lambda is built once and reads the current webView
				// field each time back is pressed.
				val onBack = remember(this) {
					{
						val view = webView
						// No view yet, or already destroyed in onDestroy, so there is nothing to
						// navigate and the activity closes.
						if (view == null) {
							finish()
						} else {
							// Only intercept back on the chat-open view; other states use normal goBack
							view.evaluateJavascript(chatBackCheckJs) { result ->
								if (result != "1") {
									// evaluateJavascript passes the JSON form of the return value,
									// so 1 arrives as "1". A "0" or any other value means no chat
									// was closed, so the handler goes back in history, or finishes
									// when there is no history.
									if (view.canGoBack()) view.goBack() else finish()
								}
							}
						}
					}
				}
				BackHandler(onBack = onBack)

				// Stores the created view in the activity field, which makes it visible to
				// onNewIntent and the lifecycle methods.
				val onWebViewReady = remember(this) {
					{ view: WebView -> webView = view }
				}
				// savedInstanceState is passed as restoredState, which pairs with
				// onSaveInstanceState writing the WebView state into the same bundle.
				ShipyWebView(
					modifier = Modifier.fillMaxSize(),
					restoredState = savedInstanceState,
					startUrl = startUrl,
					credentialStore = credentialStore,
					webViewHost = webViewHost,
					onWebViewReady = onWebViewReady,
				)
			}
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		// Replaces the stored intent so that later reads of intent see this one.
		setIntent(intent)
		val convId = intent.getStringExtra(EXTRA_CONVERSATION_ID)?.trim().orEmpty()
		if (convId.isNotEmpty()) {
			// Backslashes are escaped before quotes so the added escapes are not doubled, and CR
			// and LF are dropped so the single-quoted JS literal stays on one line. For example,
			// ab'c becomes ab\'c.
			val escaped = convId.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "").replace("\r", "")
			// Calls the page's open hook if it is defined, and otherwise leaves the id in a window
			// global.
			val js = """
                (function(){
                    var id='$escaped';
                    if (window.ShipyWaOpenConversation) {
                        window.ShipyWaOpenConversation(id);
                        return;
                    }
                    window.__shipyPendingWaConvId = id;
                })();
            """.trimIndent()
			webView?.evaluateJavascript(js, null)
			// If the WebView is not ready yet, at least update the start URL for fallback.
			if (webView == null) {
				launchUrlState.value = resolveLaunchUrl(intent)
			}
			// Conversation intents return here, so they never reload the page via loadUrl.
			return
		}

		val url = resolveLaunchUrl(intent)
		launchUrlState.value = url
		webView?.loadUrl(url)
	}

	/**
	 * Precedence is the conversation extra, then an allowed data URI, then the home URL. The agent
	 * filter is the saved username.
	 */
	private fun resolveLaunchUrl(intent: Intent?): String {
		val convId = intent?.getStringExtra(EXTRA_CONVERSATION_ID)?.trim().orEmpty()
		if (convId.isNotEmpty()) {
			val agent = ShipyCredentialStore(this).getUsername()
			return buildWhatsAppLaunchUrl(convId, agent)
		}
		val dataUri = intent?.data
		if (dataUri != null && isAllowedInApp(dataUri.toString())) {
			return dataUri.toString()
		}
		return SHIPY_HOME_URL
	}

	companion object {
		const val EXTRA_CONVERSATION_ID = "conversation_id"
		/**
		 * Volatile because JavascriptInterface calls run on a WebView thread, not the main thread.
		 */
		@Volatile
		var isInForeground: Boolean = false

		/**
		 * Builds the dashboard URL that opens the given WhatsApp conversation,
		 * optionally filtered by agent.
		 */
		fun buildWhatsAppLaunchUrl(conversationId: String, agentFilter: String? = null): String {
			// With conversationId "42" and agentFilter " agent1 ", this gives the home URL
			// followed by index.php?tab=whatsapp&wa_open=42&agent_filter=agent1. A blank filter
			// omits the agent_filter parameter.
			val builder = Uri.parse("${SHIPY_HOME_URL}index.php").buildUpon()
				.appendQueryParameter("tab", "whatsapp")
				.appendQueryParameter("wa_open", conversationId)
			val filter = agentFilter?.trim().orEmpty()
			if (filter.isNotEmpty()) {
				builder.appendQueryParameter("agent_filter", filter)
			}
			return builder.build().toString()
		}
	}

	override fun onResume() {
		super.onResume()
		isInForeground = true
		webView?.onResume()
	}

	override fun onPause() {
		isInForeground = false
		webView?.onPause()
		// Writes in-memory cookies to storage so that a session survives if the process is killed
		// while paused.
		CookieManager.getInstance().flush()
		super.onPause()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		// Saved before super so that the WebView history is in the bundle the system keeps.
		webView?.saveState(outState)
		super.onSaveInstanceState(outState)
	}

	// Returns 1 when an open chat conversation was closed via its back button; 0 otherwise.
	private val chatBackCheckJs = """
        (function() {
            var shell = document.getElementById('waInboxApp');
            if (!shell || !shell.classList.contains('wa-conv-open')) return 0;
            var btn = document.getElementById('waBtnBackChats') || document.getElementById('waBtnBack');
            if (btn) { btn.click(); return 1; }
            return 0;
        })()
    """.trimIndent()

	override fun onDestroy() {
		webView?.destroy()
		// Nulling the field makes the back handler finish and makes later intents skip the
		// destroyed view.
		webView = null
		super.onDestroy()
	}
}
