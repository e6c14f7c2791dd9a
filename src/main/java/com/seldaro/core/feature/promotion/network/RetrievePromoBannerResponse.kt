/*
 * Serializable reply holding a status, a message and the banner list; missing fields decode as
 * empty strings or an empty list.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.serialization.Serializable

@Serializable
data class RetrievePromoBannerResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<PromoBanner> = emptyList()
)
