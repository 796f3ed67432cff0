package com.example.shipyapp

/**
 * Tracks whether auto-login has already been attempted.
 */
class LoginAttemptState {
    /**
     * Starts false; this class never resets it, so callers must.
     */
    var autoAttempted = false
}
