/*
 * Serializable response with status, message and a ProductOffer list.
 */
package com.seldaro.core.feature.inventory.offers.network

import com.seldaro.core.feature.inventory.offers.model.ProductOffer
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveProductOfferResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ProductOffer> = emptyList()
)
