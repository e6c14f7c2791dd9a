/*
 * Decodes a promo banner update reply; any field missing from the input falls back to an empty
 * string or a null banner.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePromoBannerResponse(
    val status: String = "",
    val message: String = "",
    val payload: PromoBanner? = null
)
