/*
 * Serializable request carrying a business ID plus optional fiscal period status and parent period
 * filters.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FiscalPeriodStatus
import kotlinx.serialization.Serializable

/**
 * Defaults let callers construct this with only businessId.
 */
@Serializable
data class RetrieveFiscalPeriodRequest(
    val businessId: String,
    val status: FiscalPeriodStatus? = null,
    val parentPeriodId: String = ""
)
