/*
 * Serializable request payload holding a business id and code; defaults let either field be absent
 * when decoding.
 */
package com.seldaro.core.feature.shipping.carrier.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveCarrierRequest(
    val businessId: String = "",
    val code: String = ""
)
