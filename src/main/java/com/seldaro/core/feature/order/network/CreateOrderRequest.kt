/*
 * Serializable payload describing an order to create, with a default for every field so a request
 * can be built from only the values the caller knows.
 */
package com.seldaro.core.feature.order.network

import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * When no orderId is passed, it is read from the system clock in epoch milliseconds at
 * construction time. Both Money fields are encoded through MoneySerializer and default to
 * Money.ZERO.
 */
@Serializable
data class CreateOrderRequest(
    val orderId: Long = Clock.System.now().toEpochMilliseconds(),
    val userId: String ="",
    val businessId: String ="",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val addressId: String = "",
    val deviceId: String = "",
    val orderItemIds: String = "",
    val pricingId: String = "",
    val deliveryType: String = "",
    @Serializable(with = MoneySerializer::class)
    val instantDiscount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val coupon: Money = Money.ZERO,
    val orderOfferId: String = "",
    val scheduledDate: String = "",
    val scheduledTime: String = "",
    val scheduledEndTime: String = "",
    val bookingType: String = ""
)
