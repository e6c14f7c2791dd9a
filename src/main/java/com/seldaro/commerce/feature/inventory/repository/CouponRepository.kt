/*
 * Holds coupon state as two StateFlows, the full list and the selected banner coupon. They are
 * exposed read-only through ICouponRepository, while updates stay internal to the module.
 */
package com.seldaro.commerce.feature.inventory.repository

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CouponRepository : ICouponRepository {
    private val _allCouponsState = MutableStateFlow<List<Coupon>>(mutableListOf())
    private val _selectedBannerCouponState = MutableStateFlow<Coupon?>(null)

    override val allCoupons: StateFlow<List<Coupon>> = _allCouponsState
    override val selectedBannerCoupon: StateFlow<Coupon?> = _selectedBannerCouponState

    internal suspend fun emitAllCouponsState(value: List<Coupon>) =
        _allCouponsState.emit(value)

    internal suspend fun emitSelectedBannerCouponState(value: Coupon?) =
        _selectedBannerCouponState.emit(value)

    /**
     * Assigns value directly instead of emitting, so it needs no coroutine and can be called from
     * ordinary code.
     */
    fun clear() {
        _allCouponsState.value = mutableListOf()
        _selectedBannerCouponState.value = null
    }
}
