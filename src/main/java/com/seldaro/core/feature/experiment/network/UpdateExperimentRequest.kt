/*
 * Serializable request body for updating one experiment, keyed by id and businessId, where omitted
 * fields default to empty values.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.ExperimentVariant
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * updatedAt is stamped when an instance is built without it, but copy() keeps the earlier
 * timestamp.
 */
@Serializable
data class UpdateExperimentRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val description: String = "",
    val type: String = "",
    val status: String = "",
    val variants: List<ExperimentVariant> = emptyList(),
    val targetAudiencePercent: Double? = null,
    val startDate: String = "",
    val endDate: String = "",
    val winningVariantId: String = "",
    val metric: String = "",
    val updatedAt: String = getCurrentDateTimeInISO()
)
