/*
 * Carries the fields for creating a customer invoice as a kotlinx-serializable data class, with
 * the discount encoded through MoneySerializer.
 */
package com.seldaro.core.feature.invoice.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable
import kotlin.time.Clock

/**
 * Every property has a default, so callers pass only what they know; invoiceId is read from the
 * system clock in epoch milliseconds each time an instance is built without one.
 */
@Serializable
data class CreateCustomerInvoiceRequest(
    val invoiceId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val customerId: String = "",
    val customerName: String = "",
    val deviceId: String = "",
    val saleIds: String = "",
    val pricingId: String = "",
    @Serializable(with = MoneySerializer::class)
    val instantDiscount: Money = Money.ZERO,
    val invoiceOfferId: String = "",
)
