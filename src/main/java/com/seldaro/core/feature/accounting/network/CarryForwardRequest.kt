package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

/**
 * Carry-forward request
 */
@Serializable
data class CarryForwardRequest(
    val businessId: String,
    val fromPeriodId: String,
    val toPeriodId: String,
    val carriedForwardBy: String
)
