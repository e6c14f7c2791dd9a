/*
 * Coupon rules for the coupon view model: applicability, discount clamping and name search, with
 * the repository resolved from Koin.
 */
package com.seldaro.commerce.feature.inventory.handler

import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.viewModel.coupon.CouponViewModel
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.handler.DomainHandler
import kotlin.math.max
import kotlin.math.min
import org.koin.mp.KoinPlatform

class CouponHandler : DomainHandler<CouponViewModel>() {
    val repository: CouponRepository = KoinPlatform.getKoin().get()

    fun isCouponApplicable(coupon: Coupon): Boolean = coupon.isDeleted == 0
    /**
     * Clamps the coupon amount to between zero and the price: an amount of 1500 on a price of 1000
     * gives 1000, and an amount of -200 gives 0.
     */
    fun calculateDiscountAmount(coupon: Coupon, originalPrice: Long): Long {
        return min(max(0L, coupon.amount), originalPrice)
    }
    /**
     * An empty query returns the input list itself; otherwise names are matched by
     * case-insensitive substring.
     */
    fun filterCoupons(coupons: List<Coupon>, query: String): List<Coupon> {
        if (query.isEmpty()) return coupons
        return coupons.filter { it.name.contains(query, ignoreCase = true) }
    }

    companion object {
        fun shared(): CouponHandler = KoinPlatform.getKoin().get()
    }
}
