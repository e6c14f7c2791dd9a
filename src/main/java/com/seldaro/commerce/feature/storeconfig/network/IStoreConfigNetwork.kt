/*
 * Declares three store-configuration fetchers that pass their result to a callback instead of
 * returning it; the result handed to the callback may be null.
 */
package com.seldaro.commerce.feature.storeconfig.network

import com.seldaro.core.feature.storeconfig.network.StoreConfigListResponse

/**
 * Store-configuration fetchers; each returns the raw [StoreConfigListResponse].
 */
interface IStoreConfigNetwork {

    fun fetchDeliveryTypes(onResult: (StoreConfigListResponse?) -> Unit)

    fun fetchPaymentMethods(onResult: (StoreConfigListResponse?) -> Unit)

    fun fetchPaymentGateways(onResult: (StoreConfigListResponse?) -> Unit)
}
