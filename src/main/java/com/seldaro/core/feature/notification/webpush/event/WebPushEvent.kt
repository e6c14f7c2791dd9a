/*
 * Compile-time string constants for the web push routes.
 */
package com.seldaro.core.feature.notification.webpush.event

/** API path segments for `/api/push/webpush/…`. */
object WebPushEvent {
    /**
     * Ends in a slash, so api + subscribe gives /api/push/webpush/subscribe.
     */
    const val api = "/api/push/webpush/"
    const val vapidPublicKey = "vapid-public-key"
    const val subscribe = "subscribe"
    const val unsubscribe = "unsubscribe"
}
