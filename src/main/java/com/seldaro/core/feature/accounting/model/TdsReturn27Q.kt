/*
 * Holds one serializable return record: business, fiscal period, TAN, quarter, year and deduction
 * list, plus status and timestamps.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields; status starts as "DRAFT",
 * and filedAt and fvuPath stay null until set.
 */
@Serializable
data class TdsReturn27Q(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val tan: String = "",
    val quarter: String = "",
    val financialYear: String = "",
    val deductions: List<TdsDeduction> = emptyList(),
    val status: String = "DRAFT",
    val generatedAt: String = "",
    val filedAt: String? = null,
    val fvuPath: String? = null,
) : BaseDataClass()
