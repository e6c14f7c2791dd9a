package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Bank reconciliation record.
 *
 * Tracks the reconciliation session for a bank account against a statement period.
 */
@Serializable
data class BankReconciliation(
    val businessId: String = "",
    val bankAccountId: String = "",
    val statementDate: String = "",
    val statementPeriodStart: String = "",
    val statementPeriodEnd: String = "",

    @Serializable(with = MoneySerializer::class)
    val statementOpeningBalance: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val statementClosingBalance: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val bookOpeningBalance: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val bookClosingBalance: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val difference: Money = Money.ZERO,

    val matchedItems: List<ReconciledItem> = emptyList(),
    val unmatchedStatementItems: List<UnmatchedItem> = emptyList(),
    val unmatchedBookItems: List<UnmatchedItem> = emptyList(),

    val status: ReconciliationStatus = ReconciliationStatus.IN_PROGRESS,

    val importedAt: String = "",
    val importedBy: String = "",
    val completedAt: String? = null,
    val completedBy: String? = null,
    val notes: String = "",
) : BaseDataClass()
