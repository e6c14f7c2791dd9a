/*
 * Serializable request body carrying a push endpoint with its p256dh and auth values.
 */
package com.seldaro.core.feature.notification.webpush.network

import kotlinx.serialization.Serializable

/**
 * deviceId and userAgent default to empty, so callers and decoders may leave them out.
 */
@Serializable
data class WebPushSubscribeRequest(
    val endpoint: String,
    val p256dh: String,
    val auth: String,
    val deviceId: String = "",
    val userAgent: String = "",
)
