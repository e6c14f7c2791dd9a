/*
 * Serializable shape of an offer retrieval result: a status, a message and the returned offers.
 */
package com.seldaro.core.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.serialization.Serializable

/**
 * The defaults let kotlinx.serialization decode input that lacks any of these keys, giving empty
 * strings or an empty list.
 */
@Serializable
data class RetrieveOfferResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<Offer> = emptyList()
)
