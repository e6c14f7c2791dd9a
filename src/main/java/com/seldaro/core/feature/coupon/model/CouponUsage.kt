/*
 * Records one use of a coupon by a customer on an order, with the applied discount serialized
 * through MoneySerializer. Every field has a default of an empty string or Money.ZERO, so the
 * class can be built with no arguments.
 */
package com.seldaro.core.feature.coupon.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.money.MoneySerializer
import kotlinx.serialization.Serializable

@Serializable
data class CouponUsage(
    val couponId:        String = "",
    val customerId:      String = "",
    val orderId:         String = "",
    @Serializable(with = MoneySerializer::class)
    val discountApplied: Money  = Money.ZERO,
    val usedAt:          String = "",
) : BaseDataClass() {
    companion object {
        /**
         * Unlike the constructor, create requires the three ids and the discount, and only usedAt
         * falls back to an empty string.
         */
        fun create(
            couponId:        String,
            customerId:      String,
            orderId:         String,
            discountApplied: Money,
            usedAt:          String = "",
        ) = CouponUsage(
            couponId        = couponId,
            customerId      = customerId,
            orderId         = orderId,
            discountApplied = discountApplied,
            usedAt          = usedAt,
        )
    }
}
