/*
 * Serializable carrier-update body; every field has a default, and isActive is nullable,
 * defaulting to null.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCarrierRequest(
    val id: String = "",
    val name: String = "",
    val code: String = "",
    val trackingUrlTemplate: String = "",
    val isActive: Boolean? = null,
)
