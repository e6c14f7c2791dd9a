/*
 * Serializable record of a report's type, date range and generation time for one business.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that omits any of them.
 */
@Serializable
data class FinancialReport(
    val businessId:  String = "",
    val reportType:  String = "",
    val fromDate:    String = "",
    val toDate:      String = "",
    val generatedAt: String = "",
) : BaseDataClass()
