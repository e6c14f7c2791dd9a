/*
 * Serializable request body carrying the id of a label and its business id.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class VoidLabelRequest(
    val id: String = "",
    val businessId: String = "",
)
