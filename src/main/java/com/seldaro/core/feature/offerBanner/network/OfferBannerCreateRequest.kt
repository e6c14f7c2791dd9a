/*
 * Serializable request body of three required strings; the image field keeps its capitalized name
 * as the JSON key.
 */
package com.seldaro.core.feature.offerBanner.network

import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerCreateRequest(
    val businessId: String,
    val userId: String,
    val ImageString: String
)
