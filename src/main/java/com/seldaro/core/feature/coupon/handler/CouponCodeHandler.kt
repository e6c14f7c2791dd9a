/*
 * Decides whether a coupon applies to an order and how much it takes off, using the CouponCode
 * fields plus caller-supplied values: order total, current date string and the customer's usage
 * count. canApply runs the date and usage checks before the minimum-order test, and
 * calculateDiscount turns the coupon into a Money amount clamped between zero and the order total.
 * Dates are compared as plain strings, so they order correctly only when all share one ISO format.
 */
package com.seldaro.core.feature.coupon.handler

import com.seldaro.core.feature.coupon.model.CouponCode
import com.seldaro.core.feature.coupon.model.CouponUsage
import com.seldaro.core.feature.money.Money
import org.koin.mp.KoinPlatform

class CouponCodeHandler : ICouponCodeHandler {
    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must already be started
         * with a definition for this class.
         */
        fun shared(): CouponCodeHandler = KoinPlatform.getKoin().get<CouponCodeHandler>()
    }

    /**
     * Collects every failed rule rather than stopping at the first; an empty list means the coupon
     * passed.
     */
    override fun validate(coupon: CouponCode): List<String> {
        val errors = mutableListOf<String>()
        if (coupon.businessId.isBlank()) errors.add("businessId is required")
        if (coupon.code.isBlank()) errors.add("code is required")
        if (coupon.name.isBlank()) errors.add("name is required")
        if (coupon.discountValue < 0) errors.add("discountValue cannot be negative")
        if (coupon.discountType == "PERCENTAGE" && coupon.discountValue > 100) {
            errors.add("percentage discountValue cannot exceed 100")
        }
        if (coupon.minimumOrderValue.isNegative) errors.add("minimumOrderValue cannot be negative")
        if (coupon.maximumDiscount.isNegative) errors.add("maximumDiscount cannot be negative")
        if (coupon.usageLimit < 0) errors.add("usageLimit cannot be negative")
        if (coupon.usagePerCustomer < 0) errors.add("usagePerCustomer cannot be negative")
        // Either date may be blank, meaning open-ended, and then no ordering is checked.
        if (coupon.validFrom.isNotBlank() && coupon.validUntil.isNotBlank() &&
            coupon.validFrom > coupon.validUntil
        ) {
            errors.add("validFrom must be before validUntil")
        }
        return errors
    }

    override fun calculateDiscount(coupon: CouponCode, orderTotal: Money): Money {
        // A zero or negative total gets no discount, and so does a total under a positive minimum.
        if (!orderTotal.isPositive) return Money.ZERO
        if (coupon.minimumOrderValue.isPositive && orderTotal < coupon.minimumOrderValue) return Money.ZERO

        // Unknown types, FREE_SHIPPING and BUY_X_GET_Y all give no monetary discount here.
        var discount = when (coupon.discountType) {
            "PERCENTAGE" -> orderTotal.percentOf(coupon.discountValue)
            "FIXED" -> Money.fromDouble(coupon.discountValue)
            "FREE_SHIPPING" -> Money.ZERO
            "BUY_X_GET_Y" -> Money.ZERO
            else -> Money.ZERO
        }

        if (coupon.maximumDiscount.isPositive && discount > coupon.maximumDiscount) {
            discount = coupon.maximumDiscount
        }
        if (discount.isNegative) discount = Money.ZERO
        // Clamping last keeps the result within the order total, e.g. a FIXED value of 30 on a
        // total of 20 returns 20.
        if (discount > orderTotal) discount = orderTotal
        return discount
    }

    override fun isExpired(coupon: CouponCode, currentDateIso: String): Boolean {
        if (coupon.validUntil.isBlank()) return false
        // A coupon is still valid on the date equal to validUntil and expires only on a later
        // string.
        return currentDateIso > coupon.validUntil
    }

    override fun canApply(
        coupon: CouponCode,
        orderTotal: Money,
        currentDateIso: String,
        customerUsageCount: Int,
    ): Boolean {
        // Checks run in this order and the first failure returns false; a blank validFrom sets no
        // start date.
        if (!coupon.isActive) return false
        if (isExpired(coupon, currentDateIso)) return false
        if (coupon.validFrom.isNotBlank() && currentDateIso < coupon.validFrom) return false
        if (hasReachedUsageLimit(coupon)) return false
        if (hasCustomerReachedLimit(coupon, customerUsageCount)) return false
        return !coupon.minimumOrderValue.isPositive || orderTotal >= coupon.minimumOrderValue
    }

    /**
     * Exclusion wins over inclusion; with no product or category list every non-excluded product
     * qualifies, otherwise a match in either list suffices, and a blank categoryId never matches.
     */
    override fun isProductEligible(coupon: CouponCode, productId: String, categoryId: String): Boolean {
        // Check exclusions first
        if (coupon.excludedProducts.isNotEmpty() && coupon.excludedProducts.contains(productId)) {
            return false
        }
        // Check inclusions
        val hasProductRestriction = coupon.applicableProducts.isNotEmpty()
        val hasCategoryRestriction = coupon.applicableCategories.isNotEmpty()
        if (!hasProductRestriction && !hasCategoryRestriction) return true
        if (hasProductRestriction && coupon.applicableProducts.contains(productId)) return true
        if (hasCategoryRestriction && categoryId.isNotBlank() &&
            coupon.applicableCategories.contains(categoryId)
        ) {
            return true
        }
        return false
    }

    override fun isCustomerEligible(coupon: CouponCode, customerGroupId: String): Boolean {
        // An empty group list opens the coupon to every customer group.
        if (coupon.customerGroups.isEmpty()) return true
        return coupon.customerGroups.contains(customerGroupId)
    }

    override fun hasReachedUsageLimit(coupon: CouponCode): Boolean {
        if (coupon.usageLimit <= 0) return false // 0 = unlimited
        // For example, a usageLimit of 5 is reached once usedCount is 5.
        return coupon.usedCount >= coupon.usageLimit
    }

    override fun hasCustomerReachedLimit(coupon: CouponCode, customerUsageCount: Int): Boolean {
        if (coupon.usagePerCustomer <= 0) return false // 0 = unlimited
        return customerUsageCount >= coupon.usagePerCustomer
    }

    /**
     * Sums with Money addition starting from zero, so an empty list gives Money.ZERO.
     */
    override fun totalDiscountApplied(usages: List<CouponUsage>): Money =
        usages.fold(Money.ZERO) { acc, u -> acc + u.discountApplied }
}
