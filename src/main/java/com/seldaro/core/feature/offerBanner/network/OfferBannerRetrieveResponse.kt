/*
 * Serializable fetch reply holding status, message and offer banners; defaults let absent fields
 * decode empty.
 */
package com.seldaro.core.feature.offerBanner.network

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerRetrieveResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<OfferBanner> = listOf()
)
