/*
 * Decodes the reply to creating a promo banner; a missing status or message becomes an empty
 * string.
 */
package com.seldaro.core.feature.promotion.network

import com.seldaro.core.feature.promotion.model.PromoBanner
import kotlinx.serialization.Serializable

/**
 * The payload is null when the reply omits it or sends null.
 */
@Serializable
data class CreatePromoBannerResponse(
    val status: String = "",
    val message: String = "",
    val payload: PromoBanner? = null
)
