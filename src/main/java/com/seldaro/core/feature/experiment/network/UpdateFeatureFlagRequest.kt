/*
 * Serializable payload naming a feature flag by id and business id, with optional flag fields and
 * an ISO-formatted update timestamp.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * The updatedAt default is evaluated anew for each instance built without it, while isEnabled and
 * rolloutPercentage default to null rather than a value.
 */
@Serializable
data class UpdateFeatureFlagRequest(
    val id: String,
    val businessId: String,
    val key: String = "",
    val name: String = "",
    val description: String = "",
    val isEnabled: Boolean? = null,
    val rolloutPercentage: Double? = null,
    val targetUsers: List<String> = listOf(),
    val conditions: String = "",
    val updatedAt: String = getCurrentDateTimeInISO()
)
