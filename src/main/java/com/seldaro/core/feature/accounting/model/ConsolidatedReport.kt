package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** Group financial statements after intercompany eliminations. */
@Serializable
data class ConsolidatedReport(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val reportType: String = "ALL",
    val subsidiaryBusinessIds: List<String> = emptyList(),
    val balanceSheet: BalanceSheetReport? = null,
    val profitAndLoss: ProfitAndLossReport? = null,
    val eliminations: List<EliminationEntry> = emptyList(),
    val generatedAt: String = "",
) : BaseDataClass()
