package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

// ─── Report requests ──────────────────────────────────────────────────────────

@Serializable
data class BalanceSheetRequest(
    val businessId         : String,
    val asOfDate           : String = "",
    val fiscalPeriodId     : String = "",
    val comparativePeriodId: String = "",
    val groupByType        : Boolean = true
)
