/*
 * Keeps the old payload name compiling as an alias of PushNotificationPayload.
 */
package com.seldaro.core.notification

@Deprecated("Renamed to PushNotificationPayload", ReplaceWith("PushNotificationPayload"))
typealias NotificationPayload = PushNotificationPayload
