/*
 * Serializable payload for creating a shipping carrier; every field has a default, and isActive
 * starts true unless the caller sets it.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCarrierRequest(
    val businessId: String = "",
    val name: String = "",
    val code: String = "",
    val trackingUrlTemplate: String = "",
    val isActive: Boolean = true,
)
