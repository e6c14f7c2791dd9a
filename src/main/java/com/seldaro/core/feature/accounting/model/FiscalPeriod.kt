package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * A range of dates with its own open/close status for period-based accounting.
 */
@Serializable
data class FiscalPeriod(
    val businessId: String = "",
    val name: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val status: FiscalPeriodStatus = FiscalPeriodStatus.OPEN,
    val parentPeriodId: String? = null,
    val closedAt: String? = null,
    val closedBy: String? = null,
    val carriedForward: Boolean = false,
    val carriedForwardAt: String? = null
) : BaseDataClass()
