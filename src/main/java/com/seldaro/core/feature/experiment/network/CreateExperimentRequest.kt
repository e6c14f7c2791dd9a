/*
 * Holds the payload for creating an experiment as a kotlinx-serializable class, with defaults so
 * that only businessId and name must be supplied.
 */
package com.seldaro.core.feature.experiment.network

import com.seldaro.core.feature.experiment.model.ExperimentVariant
import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Defaults are evaluated each time an instance is built, so createdAt and updatedAt call
 * getCurrentDateTimeInISO separately and may differ slightly.
 */
@Serializable
data class CreateExperimentRequest(
    val businessId: String,
    val name: String,
    val description: String = "",
    val type: String = "AB_TEST",
    val variants: List<ExperimentVariant> = emptyList(),
    val targetAudiencePercent: Double = 100.0,
    val startDate: String = "",
    val endDate: String = "",
    val metric: String = "",
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO()
)
