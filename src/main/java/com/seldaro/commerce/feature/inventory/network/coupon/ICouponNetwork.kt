/*
 * Declares the coupon calls of the inventory feature: create, retrieve, update and delete, each a
 * suspend function that hands its response to a callback instead of returning it.
 */
package com.seldaro.commerce.feature.inventory.network.coupon

import com.seldaro.core.feature.inventory.coupon.network.CreateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.CreateCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.RetrieveCouponResponse
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponRequest
import com.seldaro.core.feature.inventory.coupon.network.UpdateCouponResponse
import com.seldaro.core.feature.inventory.network.DeleteCouponRequest
import com.seldaro.core.feature.inventory.network.DeleteCouponResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

/**
 * Unlike the other inventory network interfaces shown, every request parameter here is nullable,
 * so an implementation has to decide how to treat a null request.
 */
interface ICouponNetwork {
    /**
     * The callback's argument is nullable, so a caller must cope with receiving null instead of a
     * response.
     */
    suspend fun create(
        request: CreateCouponRequest?,
        onResult: (CreateCouponResponse?) -> Unit
    )
    suspend fun retrieve(
        request: RetrieveCouponRequest?,
        onResult: (RetrieveCouponResponse?) -> Unit
    )
    suspend fun update(
        request: UpdateCouponRequest?,
        onResult: (UpdateCouponResponse?) -> Unit
    )
    /**
     * Delete takes its request and response types from the shared inventory network package, not
     * the coupon package used by the other three calls.
     */
    suspend fun delete(
        request: DeleteCouponRequest?,
        onResult: (DeleteCouponResponse?) -> Unit
    )
}
