/*
 * Holds one budgeted money amount for an account in a fiscal period, with dimension tags, a status
 * and a version, serialized through kotlinx.serialization.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills in omitted fields: status DRAFT, version 1, no
 * parent.
 */
@Serializable
data class AccountingBudget(
    val businessId: String = "",
    val fiscalPeriodId: String = "",
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    @Serializable(with = MoneySerializer::class)
    val budgetedAmount: Money = Money.ZERO,
    val dimensions: Map<String, String> = emptyMap(),
    val status: BudgetStatus = BudgetStatus.DRAFT,
    val version: Int = 1,
    val parentBudgetId: String? = null
) : BaseDataClass() {
    /**
     * The empty companion object lets extension members be declared on AccountingBudget itself.
     */
    companion object
}
