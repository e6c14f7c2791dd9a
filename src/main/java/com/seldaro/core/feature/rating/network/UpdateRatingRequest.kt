package com.seldaro.core.feature.rating.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Edit of an existing rating, sent with its id; updatedAt defaults to the time the request is made.
 */
@Serializable
data class UpdateRatingRequest(
    val id: String = "",
    val businessId: String = "",
    val userId: String = "",
    val userName: String = "",
    val rating: Double = 0.0,
    val review: String = "",
    val isVerifiedPurchase: Boolean = false,
    val isDeleted: Int = 0,
    val updatedAt: String = getCurrentDateTimeInISO()
)
