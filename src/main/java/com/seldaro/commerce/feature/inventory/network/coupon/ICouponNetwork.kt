package com.seldaro.commerce.feature.inventory.network.coupon

import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponResponse
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponResponse

/**
 * Coupon calls hand their result to onResult rather than returning it. The response type is
 * nullable, so every callback must handle null.
 */
interface ICouponNetwork {
    suspend fun create(request: CreateCouponRequest, onResult: (response: CreateCouponResponse?) -> Unit)
    suspend fun retrieve(request: RetrieveCouponRequest, onResult: (response: RetrieveCouponResponse?) -> Unit)
    suspend fun update(request: UpdateCouponRequest, onResult: (response: UpdateCouponResponse?) -> Unit)
    /**
     * Delete request and response types come from the shared inventory network package, not the
     * coupon package.
     */
    suspend fun delete(request: DeleteCouponRequest, onResult: (response: DeleteCouponResponse?) -> Unit)
}
