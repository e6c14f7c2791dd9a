/*
 * Serializable request body for creating a payment, carrying user, store, address, device,
 * pricing, gateway and delivery identifiers plus two money adjustments.
 */
package com.seldaro.core.feature.payment.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so callers pass only what they know. When no paymentId is given, it
 * is read from the system clock in epoch milliseconds each time an instance is built. Both Money
 * fields are encoded through MoneySerializer.
 */
@Serializable
data class CreatePaymentRequest(
    val paymentId: Long = Clock.System.now().toEpochMilliseconds(),

    val userId: String = "",
    val mobile: String = "",
    val businessId: String = "",
    val storeId: String = "",

    val selectedBannerBusinessId: String = "",

    val addressId: String = "",
    val deviceId: String = "",
    val pricingId: String = "",
    val paymentGatewayName: String = "",
    val deliveryType: String = "",

    @Serializable(with = MoneySerializer::class)
    val instantDiscount: Money = Money.ZERO,

    @Serializable(with = MoneySerializer::class)
    val coupon: Money = Money.ZERO,

    val idempotencyKey: String = "",
)
