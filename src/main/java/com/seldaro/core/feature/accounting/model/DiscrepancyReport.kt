package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Aggregate report of discrepancy totals for a reconciliation.
 *
 * Monetary fields are [Money].
 *
 * @property totalDiscrepancy Amount difference between statement and books.
 * @property unmatchedStatementCount Number of unmatched bank-side transactions.
 * @property unmatchedBookCount Number of unmatched book-side transactions.
 * @property unmatchedStatementAmount Sum of unmatched statement transaction amounts.
 * @property unmatchedBookAmount Sum of unmatched book transaction amounts.
 * @property details Individual discrepancy line items.
 *
 * @see DiscrepancyDetail for individual entries.
 */
@Serializable
data class DiscrepancyReport(
    /** Business that owns this reconciliation. */
    val businessId: String = "",
    /** Id of this reconciliation being reported on. */
    val reconciliationId: String = "",
    /** Amount difference between statement and book totals. */
    @Serializable(with = MoneySerializer::class)
    val totalDiscrepancy: Money = Money.ZERO,
    val unmatchedStatementCount: Int = 0,
    val unmatchedBookCount: Int = 0,
    @Serializable(with = MoneySerializer::class)
    val unmatchedStatementAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val unmatchedBookAmount: Money = Money.ZERO,
    /** Individual discrepancy items. */
    val details: List<DiscrepancyDetail> = emptyList()
) : BaseDataClass()
