/*
 * Decodable shape of a tracking-list reply: status and message default to empty, and payload to
 * null when absent.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShipmentTracking
import kotlinx.serialization.Serializable

@Serializable
internal data class TrackingListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ShipmentTracking>? = null,
)
