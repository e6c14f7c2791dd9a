/*
 * Serializable reply model; status and message default to empty strings when the keys are absent.
 */
package com.seldaro.core.feature.notification.webpush.network

import kotlinx.serialization.Serializable

@Serializable
data class WebPushSubscribeResponse(
    val status: String = "",
    val message: String = "",
)
