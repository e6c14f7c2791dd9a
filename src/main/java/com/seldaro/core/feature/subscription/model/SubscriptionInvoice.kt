/*
 * Holds one subscription invoice as a serializable record in which every field has a default, so
 * decoding accepts missing keys; id starts as a fresh uniqueId() and amount is encoded through
 * MoneySerializer.
 */
package com.seldaro.core.feature.subscription.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

/**
 * Status and currency are free strings defaulting to PENDING and INR, and nothing here checks them
 * against known values.
 */
@Serializable
data class SubscriptionInvoice(
    override var id: String = uniqueId(),
    val subscriptionId: String = "",
    val planId: String = "",
    val userId: String = "",
    val businessId: String = "",
    @Serializable(with = MoneySerializer::class) val amount: Money = Money.ZERO,
    val currencyCode: String = "INR",
    val status: String = "PENDING",
    val periodStart: String = "",
    val periodEnd: String = "",
    val paidAt: String = "",
    val paymentMethodId: String = "",
    val invoiceNumber: String = ""
) : BaseDataClass()
