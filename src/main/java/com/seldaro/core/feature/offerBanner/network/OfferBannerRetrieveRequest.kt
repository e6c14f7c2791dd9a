/*
 * Serializable payload: businessId must be supplied, while featureObjectId falls back to empty
 * when omitted.
 */
package com.seldaro.core.feature.offerBanner.network

import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerRetrieveRequest(
    val businessId: String,
    val featureObjectId: String = ""
)
