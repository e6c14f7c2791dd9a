/*
 * Serializable record of one budget version for a business and fiscal period; it starts as DRAFT
 * at version 1, with optional parent-version and approval fields.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a no-argument instance can be built and decoding tolerates
 * absent fields.
 */
@Serializable
data class AccountingBudgetVersion(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val name: String = "",
    val description: String = "",
    val status: BudgetStatus = BudgetStatus.DRAFT,
    val version: Int = 1,
    val parentVersionId: String? = null,
    val createdBy: String = "",
    val approvedBy: String? = null,
    val approvedAt: String? = null,
) : BaseDataClass()
