/*
 * Carries a fiscal period update as a kotlinx-serializable payload; only id and businessId have no
 * defaults.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FiscalPeriodStatus
import kotlinx.serialization.Serializable

/**
 * Text fields default to empty strings and status to null when not given.
 */
@Serializable
data class UpdateFiscalPeriodRequest(
    val id: String,
    val businessId: String,
    val name: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val status: FiscalPeriodStatus? = null
)
