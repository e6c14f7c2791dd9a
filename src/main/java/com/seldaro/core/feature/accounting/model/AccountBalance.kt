/*
 * Carries one account's id, code, name and balance as a kotlinx-serializable record, encoding the
 * Money balance through MoneySerializer.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * The defaults let decoding skip any absent field.
 */
@Serializable
data class AccountBalance(
    val accountId: String = "",
    val accountCode: String = "",
    val accountName: String = "",
    @Serializable(with = MoneySerializer::class)
    val balance: Money = Money.ZERO
) : BaseDataClass()
