/*
 * Decodes a status, message and nullable DeliveryTracking list; defaults let absent JSON keys
 * still deserialize.
 */
package com.seldaro.core.feature.delivery.network

import com.seldaro.core.feature.delivery.model.DeliveryTracking
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryTrackingListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<DeliveryTracking>? = null
)
