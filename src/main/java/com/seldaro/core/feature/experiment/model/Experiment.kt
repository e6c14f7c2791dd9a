/*
 * Models an experiment as a serializable data class in which every field has a default, so
 * Experiment() builds, kotlinx.serialization fills in missing input keys, and new records start as
 * DRAFT AB_TEST.
 */
package com.seldaro.core.feature.experiment.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class Experiment(
    val businessId: String = "",
    val name: String = "",
    val description: String = "",
    val type: String = "AB_TEST",
    val status: String = "DRAFT",
    val variants: List<ExperimentVariant> = emptyList(),
    val targetAudiencePercent: Double = 100.0,
    val startDate: String = "",
    val endDate: String = "",
    val winningVariantId: String = "",
    val metric: String = ""
) : BaseDataClass()
