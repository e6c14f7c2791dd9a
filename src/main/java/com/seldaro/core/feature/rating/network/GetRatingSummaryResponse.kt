/*
 * Serializable reply with status, message and an optional RatingSummary; absent fields take
 * defaults, leaving payload null.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.feature.rating.model.RatingSummary
import kotlinx.serialization.Serializable

@Serializable
data class GetRatingSummaryResponse(
    val status: String = "",
    val message: String = "",
    val payload: RatingSummary? = null
)
