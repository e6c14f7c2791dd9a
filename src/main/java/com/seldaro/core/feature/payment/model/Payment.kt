/*
 * Holds one payment as a serializable record. Every field has a default, so a record can be built
 * or decoded from any subset of values, and status stays null unless given.
 */
package com.seldaro.core.feature.payment.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.payment.status.PaymentStatus
import kotlin.time.Clock
import kotlinx.serialization.Serializable

/**
 * paymentId defaults to the current epoch milliseconds at construction or decode, so two records
 * made in the same millisecond share an id, while paymentCreatedAt defaults to zero.
 */
@Serializable
data class Payment(
    val paymentId: Long = Clock.System.now().toEpochMilliseconds(),
    val paymentCreatedAt: Long = 0,
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val paymentType: String = "",
    val deviceId: String = "",
    val paymentItemIds: String = "",
    val currency: String = "",
    val entity: String = "",
    val paymentGatewayOrderId: String = "",
    val pageUrl: String = "",
    val pendingAmount: Long = 0,
    val clearedAmount: Long = 0,
    val instantDiscount: Long = 0,
    val offerId: String = "",
    val receipt: Long = 0,
    val coupon: Long = 0,
    val status: PaymentStatus? = null,
    val processedBy: String = "",
) : BaseDataClass()
