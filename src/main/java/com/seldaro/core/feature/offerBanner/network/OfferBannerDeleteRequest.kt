/*
 * Serializable request body holding one required string ID for a delete call.
 */
package com.seldaro.core.feature.offerBanner.network

import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerDeleteRequest(
    val id: String
)
