/*
 * Declares the coupon rule contract that CouponCodeHandler implements. Its defaults let callers
 * omit the per-customer usage count, which then counts as zero, and the category id, which is then
 * an empty string that the category check never matches.
 */
package com.seldaro.core.feature.coupon.handler

import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money

interface ICouponCodeHandler {
    fun validate(coupon: CouponCode): List<String>
    fun calculateDiscount(coupon: CouponCode, orderTotal: Money): Money
    fun isExpired(coupon: CouponCode, currentDateIso: String): Boolean
    fun canApply(
        coupon: CouponCode,
        orderTotal: Money,
        currentDateIso: String,
        customerUsageCount: Int = 0,
    ): Boolean
    fun isProductEligible(coupon: CouponCode, productId: String, categoryId: String = ""): Boolean
    fun isCustomerEligible(coupon: CouponCode, customerGroupId: String): Boolean
    fun hasReachedUsageLimit(coupon: CouponCode): Boolean
    fun hasCustomerReachedLimit(coupon: CouponCode, customerUsageCount: Int): Boolean
    fun totalDiscountApplied(usages: List<CouponUsage>): Money
}
