/*
 * Serializable request body for creating a rating; every property has a default, so callers can
 * set only the fields they need.
 */
package com.seldaro.core.feature.rating.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each construction calls getCurrentDateTimeInISO once for each timestamp default, so createdAt
 * and updatedAt can differ slightly.
 */
@Serializable
data class CreateRatingRequest(
    val businessId: String = "",
    val userId: String = "",
    val userName: String = "",
    val rating: Double = 0.0,
    val review: String = "",
    val isVerifiedPurchase: Boolean = false,
    val featureType: String = "",
    val featureObjectId: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
