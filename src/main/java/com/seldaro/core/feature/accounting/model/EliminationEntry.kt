/*
 * Describes one serializable entry that moves an amount from a debit account to a credit account,
 * within a business, group and fiscal period, with an eliminated flag.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input that omits a key decodes to an empty string, Money.ZERO or
 * false; the amount is encoded by MoneySerializer.
 */
@Serializable
data class EliminationEntry(
    val businessId: String = "",
    val groupId: String = "",
    val fiscalPeriodId: String = "",
    val type: String = "",
    val debitAccountId: String = "",
    val creditAccountId: String = "",
    @Serializable(MoneySerializer::class) val amount: Money = Money.ZERO,
    val description: String = "",
    val eliminated: Boolean = false
) : BaseDataClass()
