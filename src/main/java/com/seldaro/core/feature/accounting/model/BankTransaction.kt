/*
 * Holds one bank statement entry as a serializable data class whose Money fields go through
 * MoneySerializer, with every field defaulted so a record can be built or decoded with values
 * missing.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * When absent, type falls back to CREDIT, both Money fields to Money.ZERO, and rawData to an empty
 * map.
 */
@Serializable
data class BankTransaction(
    val date: String = "",
    @Serializable(with = MoneySerializer::class)
    val amount: Money = Money.ZERO,
    val type: String = "CREDIT",
    val narration: String = "",
    val reference: String = "",
    val chequeNumber: String = "",
    @Serializable(with = MoneySerializer::class)
    val balance: Money = Money.ZERO,
    val rawData: Map<String, String> = emptyMap(),
) : BaseDataClass()
