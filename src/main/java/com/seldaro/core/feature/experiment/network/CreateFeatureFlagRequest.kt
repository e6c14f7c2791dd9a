/*
 * Serializable request body for creating a feature flag under a business, where omitted fields
 * default to disabled, zero rollout and empty targeting.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.util.currentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Omitted timestamps are filled from currentDateTimeInISO at construction, so callers need not
 * pass them.
 */
@Serializable
public data class CreateFeatureFlagRequest(
    val businessId: String,
    val key: String,
    val name: String,
    val description: String = "",
    val isEnabled: Boolean = false,
    val rolloutPercentage: Double = 0.0,
    val targetUsers: List<String> = emptyList(),
    val conditions: String = "",
    val createdAt: String = currentDateTimeInISO,
    val updatedAt: String = currentDateTimeInISO
)
