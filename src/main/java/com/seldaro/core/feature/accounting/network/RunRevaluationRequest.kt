/*
 * Carries the parameters that request a revaluation for one business's fiscal period on a given
 * date.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Only the first three fields must be supplied; the others take their defaults.
 */
@Serializable
data class RunRevaluationRequest(
    val businessId: String,
    val fiscalPeriodId: String,
    val revaluationDate: String,
    val baseCurrency: String = "INR",
    val postAutomatically: Boolean = false,
    val postedBy: String = ""
)
