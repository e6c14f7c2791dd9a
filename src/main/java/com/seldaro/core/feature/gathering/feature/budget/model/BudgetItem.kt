package com.seldaro.core.feature.gathering.feature.budget.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * BudgetItem — a single line in a gathering's budget.
 *
 * [estimatedAmount]/[actualAmount]/[paidAmount] are [Money] values, serialised
 * via [MoneySerializer].
 */
@Serializable
data class BudgetItem(
    val gatheringId: String = "",
    val category: String = "OTHER",
    val vendorId: String = "",
    val vendorName: String = "",
    // "What": free-text label for the spend so a category bucket can hold several
    // distinct line items.
    val description: String = "",
    /** Estimated spend. */
    @Serializable(with = MoneySerializer::class)
    val estimatedAmount: Money = Money.ZERO,
    /** Actual spend. */
    @Serializable(with = MoneySerializer::class)
    val actualAmount: Money = Money.ZERO,
    /** Amount already paid toward this line. */
    @Serializable(with = MoneySerializer::class)
    val paidAmount: Money = Money.ZERO,
    val paid: Boolean = false,
    val notes: String = "",
    /** Optional due date for the payment; 0 = none. */
    val dueDate: Long = 0L,
    // Optional attribution of the line to a side; blank means none.
    val side: String = "",
) : BaseDataClass()
