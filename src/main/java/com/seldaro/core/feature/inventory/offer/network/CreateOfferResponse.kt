/*
 * Decoded reply with status and message text plus an optional Offer payload, which stays null when
 * the response omits it.
 */
package com.seldaro.core.feature.inventory.offer.network

import com.seldaro.core.feature.inventory.offer.model.Offer
import kotlinx.serialization.Serializable

@Serializable
data class CreateOfferResponse(
    val status: String = "",
    val message: String = "",
    val payload: Offer? = null
)
