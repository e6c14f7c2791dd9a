package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingVarianceReport
import kotlinx.serialization.Serializable

/**
 * Response wrapper for an accounting variance report.
 */
@Serializable
data class AccountingVarianceReportResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: AccountingVarianceReport? = null
)
