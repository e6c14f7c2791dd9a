/*
 * Read-only view of coupon state: the coupon list and the selected banner coupon.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.coroutines.flow.StateFlow

interface ICouponRepository {
    val allCoupons: StateFlow<List<Coupon>>
    val selectedBannerCoupon: StateFlow<Coupon?>
}
