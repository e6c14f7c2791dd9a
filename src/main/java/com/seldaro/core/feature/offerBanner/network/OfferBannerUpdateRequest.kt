/*
 * Serializable banner update body; id is required, while the other fields default to empty
 * strings.
 */
package com.seldaro.core.feature.offerBanner.network

import kotlinx.serialization.Serializable

@Serializable
data class OfferBannerUpdateRequest(
    val id: String,
    val businessId: String = "",
    val storeId: String = "",
    val fileUrl: String = "",
)
