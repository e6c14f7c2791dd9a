/*
 * Defines a serializable shipping zone whose every field has a default, so decoding data that
 * omits fields still succeeds.
 */
package com.seldaro.core.feature.shipping.model

import kotlinx.serialization.Serializable

@Serializable
data class ShippingZone(
    val name: String = "",
    val countries: List<String> = emptyList(),
    val states: List<String> = emptyList(),
    val postalCodes: List<String> = emptyList(),
    val rate: Double = 0.0,
    val isEnabled: Boolean = true,
)
