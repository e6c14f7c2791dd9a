/*
 * Serializable status and message strings; either field missing from decoded input becomes an
 * empty string.
 */
package com.seldaro.core.feature.offerBanner.network

import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerDeleteResponse(
    val status: String = "",
    val message: String = ""
)
