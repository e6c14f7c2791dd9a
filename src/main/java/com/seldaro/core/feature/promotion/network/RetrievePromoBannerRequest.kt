/*
 * Serializable request for one page of promo banners; omitted fields default to empty strings,
 * page zero and a limit of fifty.
 */
package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePromoBannerRequest(
    val businessId: String = "",
    val storeId: String = "",
    val position: String = "",
    val page: Int = 0,
    val limit: Int = 50
)
