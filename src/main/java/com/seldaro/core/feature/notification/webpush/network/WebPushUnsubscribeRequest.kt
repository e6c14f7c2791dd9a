/*
 * Serializable payload with one endpoint string, which has no default, so decoding requires it.
 */
package com.seldaro.core.feature.notification.webpush.network

import kotlinx.serialization.Serializable

@Serializable
data class WebPushUnsubscribeRequest(
    val endpoint: String,
)
