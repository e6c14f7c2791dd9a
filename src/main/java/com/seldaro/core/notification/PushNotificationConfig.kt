package com.seldaro.core.notification

import com.seldaro.core.app.PlatformType

/**
 * Holds the FCM / APNs token for the current platform and broadcasts token
 * refresh events to registered handlers.
 */
object PushNotificationConfig {

    @Volatile var fcmToken: String = ""
        private set

    @Volatile var apnsToken: String = ""
        private set

    @Volatile
    private var tokenRefreshHandlers: List<(String) -> Unit> = emptyList()

    /**
     * Called from platform shells when the system issues (or refreshes) a
     * push notification token. Notifies all registered [onTokenRefresh] handlers.
     */
    fun registerToken(token: String, platform: PlatformType) {
        // Unlisted platforms store into the FCM slot, matching activeToken's fallback.
        when (platform) {
            PlatformType.Android, PlatformType.Web -> fcmToken = token
            PlatformType.iOS, PlatformType.Mac -> apnsToken = token
            else -> fcmToken = token
        }
        tokenRefreshHandlers.forEach { it(token) }
    }

    /**
     * Subscribe to push token refresh events.
     *
     * @return A lambda that un-subscribes the handler when called.
     */
    fun onTokenRefresh(handler: (String) -> Unit): () -> Unit {
        // Replaces the list rather than mutating it, so a registerToken loop already running keeps
        // its own snapshot.
        synchronized(this) { tokenRefreshHandlers = tokenRefreshHandlers + handler }
        // Removes one equal entry per call, so a handler registered twice stays subscribed after
        // one unsubscribe.
        return { synchronized(this) { tokenRefreshHandlers = tokenRefreshHandlers - handler } }
    }

    /** Returns the currently valid token for [platform], or an empty string. */
    fun activeToken(platform: PlatformType): String = when (platform) {
        PlatformType.iOS, PlatformType.Mac -> apnsToken
        else -> fcmToken
    }

    /** Resets all stored tokens and removes all refresh handlers. */
    fun reset() {
        fcmToken = ""
        apnsToken = ""
        tokenRefreshHandlers = emptyList()
    }
}
