/*
 * Serializable request body holding the single business id for a rating summary lookup.
 */
package com.seldaro.core.feature.rating.network

import kotlinx.serialization.Serializable

@Serializable
data class GetRatingSummaryRequest(
    val businessId: String = ""
)
