/*
 * Serializable request for one business's cash flow over a date range; method defaults to
 * INDIRECT.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class CashFlowRequest(
    val businessId: String,
    val fromDate: String,
    val toDate: String,
    val method: String = "INDIRECT",
    val fiscalPeriodId: String = ""
)
