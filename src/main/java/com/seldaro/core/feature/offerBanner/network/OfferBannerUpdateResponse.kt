/*
 * Decoded reply to an offer banner update; missing fields fall back to empty text and a null
 * payload.
 */
package com.seldaro.core.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerUpdateResponse(
    val status: String = "",
    val message: String = "",
    val payload: OfferBanner? = null
)
