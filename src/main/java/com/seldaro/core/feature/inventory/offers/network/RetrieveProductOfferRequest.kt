/*
 * Serializable request body holding one business id, empty by default.
 */
package com.seldaro.core.feature.inventory.offers.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductOfferRequest(
    val businessId: String = ""
)
