package com.seldaro.core.feature.order.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import com.seldaro.core.feature.order.reason.OrderReason
import com.seldaro.core.feature.order.status.OrderStatus
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * Main Order entity.
 *
 * Monetary fields (pendingAmount, clearedAmount, instantDiscount, coupon) are [Money],
 * serialized with MoneySerializer.
 */
@Serializable
data class Order(
    val orderId: Long = Clock.System.now().toEpochMilliseconds(),
    val orderNumber: Long = 0L,
    val invoiceNumber: Long = 0L,
    val shareLink: String = "",
    val appId: String = "",
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val addressId: String = "",
    val orderType: String = "",
    val deviceId: String = "",
    val orderItemIds: String = "",
    val pricingId: String = "",
    @Serializable(with = MoneySerializer::class)
    val pendingAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val clearedAmount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val instantDiscount: Money = Money.ZERO,
    @Serializable(with = MoneySerializer::class)
    val coupon: Money = Money.ZERO,
    val status: OrderStatus? = null,
    val reason: OrderReason? = null,
    val reasonDescription: String? = "",
    val orderOfferId: String = "",

    // Service-booking fields
    val scheduledDate: String = "",
    val scheduledTime: String = "",
    val scheduledEndTime: String = "",
    val serviceProviderId: String = "",
    val serviceProviderName: String = "",
    val bookingType: String = "",
    val estimatedDurationMinutes: Int = 0,
    val actualDurationMinutes: Int = 0,
    val serviceStartTime: String = "",
    val serviceEndTime: String = "",
    val serviceNotes: String = "",
    val customerAddress: String = "",
    val serviceLocationType: String = "",
    val cancellationReason: String = ""
) : BaseDataClass()
