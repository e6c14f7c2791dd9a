/*
 * Serializable payload identifying a record by its id and business id.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCarrierRequest(
    val id: String = "",
    val businessId: String = ""
)
