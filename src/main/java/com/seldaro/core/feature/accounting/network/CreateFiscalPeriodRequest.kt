/*
 * Serializable request body describing a new fiscal period for one business.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * When no parent period is given, parentPeriodId defaults to an empty string.
 */
@Serializable
internal data class CreateFiscalPeriodRequest(
    val businessId: String,
    val name: String,
    val startDate: String,
    val endDate: String,
    val parentPeriodId: String = "",
)
