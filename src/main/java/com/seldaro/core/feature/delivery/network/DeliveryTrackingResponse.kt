/*
 * Serializable tracking reply envelope; missing JSON keys decode to empty status and message and a
 * null payload.
 */
package com.seldaro.core.feature.delivery.network

import com.seldaro.core.feature.delivery.model.DeliveryTracking
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryTrackingResponse(
    val status: String = "",
    val message: String = "",
    val payload: DeliveryTracking? = null
)
