package com.example.shipyapp

import org.json.JSONObject

object ShipyLoginHelper {

    /** JS that fills in and submits the login form, unless an OTP step is shown. */
    fun buildAutoLoginJs(username: String, password: String): String {
        val safeUser = JSONObject.quote(username)
        val safePass = JSONObject.quote(password)
        return """
            (function() {
                var user = document.getElementById('login_username');
                var pass = document.getElementById('login_password');
                var otp = document.getElementById('otp_code');
                if (!user || !pass || otp) return 'skip';
                if (user.value && pass.value) return 'filled';
                user.value = $safeUser;
                pass.value = $safePass;
                var remember = document.getElementById('remember_me');
                if (remember) remember.checked = true;
                var form = user.closest('form');
                if (form) form.submit();
                return 'submitted';
            })();
        """.trimIndent()
    }

    val HAS_LOGIN_FORM_JS = """
        (function() {
            var user = document.getElementById('login_username');
            var pass = document.getElementById('login_password');
            return !!(user && pass && !document.getElementById('otp_code'));
        })();
    """.trimIndent()

    /** Captures credentials on form submit and clears them when a logout link or logout function is used. */
    val LOGIN_HOOK_JS = """
        (function() {
            if (window.__shipyAppLoginHook) return;
            window.__shipyAppLoginHook = true;
            var user = document.getElementById('login_username');
            var pass = document.getElementById('login_password');
            var otp = document.getElementById('otp_code');
            var form = user && pass && !otp ? user.closest('form') : null;
            var remember = document.getElementById('remember_me');
            if (form) form.addEventListener('submit', function() {
                if (remember) remember.checked = true;
                if (window.ShipyApp && user.value && pass.value) {
                    window.ShipyApp.saveLogin(user.value, pass.value);
                }
            });
            var logoutLinks = document.querySelectorAll('a[href*="logout=1"]');
            logoutLinks.forEach(function(el) {
                el.addEventListener('click', function() {
                    if (window.ShipyApp) window.ShipyApp.clearLogin();
                });
            });
            if (typeof window.confirmLogout === 'function' && !window.__shipyLogoutHook) {
                window.__shipyLogoutHook = true;
                var origConfirmLogout = window.confirmLogout;
                window.confirmLogout = function() {
                    if (window.ShipyApp) window.ShipyApp.clearLogin();
                    return origConfirmLogout.apply(this, arguments);
                };
            }
            if (typeof window.logout === 'function' && !window.__shipyAgentLogoutHook) {
                window.__shipyAgentLogoutHook = true;
                var origLogout = window.logout;
                window.logout = function() {
                    if (window.ShipyApp) window.ShipyApp.clearLogin();
                    return origLogout.apply(this, arguments);
                };
            }
        })();
    """.trimIndent()

    fun isLogoutUrl(url: String): Boolean {
        val lower = url.lowercase()
        return lower.contains("logout=1") || lower.contains("logout.php")
    }
}
