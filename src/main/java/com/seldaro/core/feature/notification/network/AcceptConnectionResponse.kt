/*
 * Serializable response whose defaults let absent JSON keys decode as empty strings or a null
 * payload.
 */
package com.seldaro.core.feature.notification.network

import com.seldaro.core.feature.notification.model.Notification
import kotlinx.serialization.Serializable

@Serializable
data class AcceptConnectionResponse(
    val status: String = "",
    val message: String = "",
    val payload: Notification? = null
)
