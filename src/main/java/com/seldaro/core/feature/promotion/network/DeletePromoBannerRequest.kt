/*
 * Serializable payload of an id and business id, each defaulting to an empty string when missing
 * from decoded input.
 */
package com.seldaro.core.feature.promotion.network

import kotlinx.serialization.Serializable

@Serializable
data class DeletePromoBannerRequest(
    val id: String = "",
    val businessId: String = ""
)
