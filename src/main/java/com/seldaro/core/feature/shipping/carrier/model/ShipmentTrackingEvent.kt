/*
 * Holds one carrier tracking event as serializable strings; missing fields deserialize to empty
 * defaults.
 */
package com.seldaro.core.feature.shipping.carrier.model

import kotlinx.serialization.Serializable

@Serializable
data class ShipmentTrackingEvent(
    val timestamp:   String = "",
    val location:    String = "",
    val status:      String = "",
    val description: String = ""
)
