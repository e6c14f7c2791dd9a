/*
 * Wraps a core CouponCodeHandler, passing validation, discount, expiry, eligibility and
 * usage-limit checks straight to it. On top of that it formats coupon values for display and
 * filters coupon lists. Dates travel as ISO strings to the core handler unchanged. Each instance
 * builds its own core handler, and shared resolves the instance from the Koin root scope.
 */
package com.seldaro.commerce.feature.coupon.handler

import com.seldaro.core.feature.coupon.handler.CouponCodeHandler
import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money
import org.koin.mp.KoinPlatform

class CouponCodeCommerceHandler {
    companion object {
        fun shared(): CouponCodeCommerceHandler = KoinPlatform.getKoin().scopeRegistry.rootScope.get()
    }

    private val coreHandler = CouponCodeHandler()

    fun validate(coupon: CouponCode): List<String> = coreHandler.validate(coupon)

    fun calculateDiscount(coupon: CouponCode, orderTotal: Money): Money = coreHandler.calculateDiscount(coupon, orderTotal)

    fun canApply(coupon: CouponCode, orderTotal: Money, currentDateIso: String, customerUsageCount: Int = 0): Boolean =
        coreHandler.canApply(coupon, orderTotal, currentDateIso, customerUsageCount)

    fun isExpired(coupon: CouponCode, currentDateIso: String): Boolean = coreHandler.isExpired(coupon, currentDateIso)

    fun isProductEligible(coupon: CouponCode, productId: String, categoryId: String = ""): Boolean =
        coreHandler.isProductEligible(coupon, productId, categoryId)

    fun isCustomerEligible(coupon: CouponCode, customerGroupId: String): Boolean =
        coreHandler.isCustomerEligible(coupon, customerGroupId)

    fun hasReachedUsageLimit(coupon: CouponCode): Boolean = coreHandler.hasReachedUsageLimit(coupon)

    fun totalDiscountApplied(usages: List<CouponUsage>): Money = coreHandler.totalDiscountApplied(usages)

    /**
     * A percentage is truncated, so 12.9 shows "12%". A fixed amount is rounded to two decimals:
     * 49.999 becomes 4999.9, rounds to 5000, and shows "Rs. 50.0" because Double formatting is
     * used. Unknown types fall back to the raw value.
     */
    fun formatDiscountDisplay(coupon: CouponCode): String {
        return when (coupon.discountType) {
            "PERCENTAGE" -> "${coupon.discountValue.toInt()}%"
            "FIXED" -> "Rs. ${(coupon.discountValue * 100).let { kotlin.math.round(it) / 100 }}"
            "FREE_SHIPPING" -> "Free Shipping"
            "BUY_X_GET_Y" -> "Buy X Get Y"
            else -> "${coupon.discountValue}"
        }
    }

    fun formatMinimumOrderDisplay(coupon: CouponCode): String {
        // A zero or negative minimum gives an empty string, so callers can skip the label.
        if (!coupon.minimumOrderValue.isPositive) return ""
        return "Min. order Rs. ${(coupon.minimumOrderValue.toDouble() * 100).let { kotlin.math.round(it) / 100 }}"
    }

    fun formatUsageSummary(coupon: CouponCode): String {
        // A limit of zero or less means unlimited.
        if (coupon.usageLimit <= 0) return "Unlimited uses"
        // For example, a limit of 5 with 2 used gives "3 of 5 uses remaining".
        val remaining = coupon.usageLimit - coupon.usedCount
        return "$remaining of ${coupon.usageLimit} uses remaining"
    }

    fun filterCoupons(coupons: List<CouponCode>, query: String): List<CouponCode> {
        // An empty query returns the same list instance unfiltered.
        if (query.isEmpty()) return coupons
        return coupons.filter {
            it.name.contains(query, ignoreCase = true) ||
            it.code.contains(query, ignoreCase = true)
        }
    }

    fun activeCoupons(coupons: List<CouponCode>, currentDateIso: String): List<CouponCode> {
        // Only the active flag and expiry are checked; usage limits and order total are ignored
        // here.
        return coupons.filter { it.isActive && !coreHandler.isExpired(it, currentDateIso) }
    }

    fun autoApplicable(coupons: List<CouponCode>, orderTotal: Money, currentDateIso: String, customerUsageCount: Int = 0): List<CouponCode> {
        // The same customer usage count is applied to every coupon in the list.
        return coupons.filter { it.autoApply && coreHandler.canApply(it, orderTotal, currentDateIso, customerUsageCount) }
    }
}
