/*
 * Serializable reply whose fields all have defaults, so decoding tolerates missing keys.
 */
package com.seldaro.core.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerCreateResponse(
    val status: String = "",
    val message: String = "",
    val payload: OfferBanner? = null
)
