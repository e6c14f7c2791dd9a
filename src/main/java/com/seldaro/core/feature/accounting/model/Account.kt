package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Chart of accounts.
 */
@Serializable
data class Account(
    val businessId: String = "",
    val accountCode: String = "",
    val name: String = "",
    val type: AccountType = AccountType.ASSET,
    val parentAccountId: String? = null,
    val currencyCode: String = "INR",
    val isActive: Boolean = true,
    val description: String = "",
    @Serializable(with = MoneySerializer::class) val openingBalance: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class) val currentBalance: Money = Money.ZERO,
    val dimensions: Map<String, String> = emptyMap(),
    val taxConfig: AccountingTaxConfig? = null
) : BaseDataClass()
