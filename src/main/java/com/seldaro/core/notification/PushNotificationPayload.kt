/*
 * Describes one push notification: a title, a body, a string-to-string data map that defaults to
 * empty, and an optional channel and image URL.
 */
package com.seldaro.core.notification

import kotlinx.serialization.Serializable

@Serializable
data class PushNotificationPayload(
    val title: String,
    val body: String,
    val data: Map<String, String> = emptyMap(),
    val channelId: String? = null,
    val imageUrl: String? = null,
)
