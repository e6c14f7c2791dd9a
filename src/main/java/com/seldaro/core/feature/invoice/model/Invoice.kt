/*
 * Serializable invoice record; every field has a default, so decoding tolerates absent fields.
 */
package com.seldaro.core.feature.invoice.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * totalAmount is encoded through MoneySerializer and starts at Money.ZERO; the other fields start
 * empty.
 */
@Serializable
data class Invoice(
    val customerId: String = "",
    val businessId: String = "",
    @Serializable(with = MoneySerializer::class)
    val totalAmount: Money = Money.ZERO,
    val dueDate: String = "",
    val status: String = "",
    val invoiceNumber: String = ""
) : BaseDataClass()
