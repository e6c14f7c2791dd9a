/*
 * Registers the coupon network and handler as Koin singletons, each also resolvable by its
 * interface type.
 */
package com.seldaro.core.feature.coupon.di

import com.seldaro.core.feature.coupon.handler.CouponCodeHandler
import com.seldaro.core.feature.coupon.handler.ICouponCodeHandler
import com.seldaro.core.feature.coupon.network.CouponCodeNetwork
import com.seldaro.core.feature.coupon.network.ICouponCodeNetwork
import org.koin.dsl.bind
import org.koin.dsl.module

val couponCodeModule = module {
    // Created on first request, then that one instance is reused for every lookup of
    // ICouponCodeNetwork.
    single { CouponCodeNetwork() } bind ICouponCodeNetwork::class
    single { CouponCodeHandler() } bind ICouponCodeHandler::class
}
