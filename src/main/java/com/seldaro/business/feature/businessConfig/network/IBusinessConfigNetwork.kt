/*
 * Declares the network contract for business configuration: fetching, creating and updating the
 * config, listing currencies and retrieving products. Every operation hands its response to an
 * onResult callback that accepts null, so a caller must handle a missing response.
 */
package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.CreateBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.FetchBusinessConfigResponse
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigRequest
import com.seldaro.core.feature.businessConfig.network.UpdateBusinessConfigResponse
import com.seldaro.core.feature.currency.network.FetchAllCurrencyRequest
import com.seldaro.core.feature.currency.network.FetchAllCurrencyResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse

interface IBusinessConfigNetwork {
    suspend fun retrieveBusinessConfig(request: FetchBusinessConfigRequest?, onResult: (FetchBusinessConfigResponse?) -> Unit)
    suspend fun createBusinessConfig(request: CreateBusinessConfigRequest?, onResult: (CreateBusinessConfigResponse?) -> Unit)
    suspend fun updateBusinessConfig(request: UpdateBusinessConfigRequest?, onResult: (UpdateBusinessConfigResponse?) -> Unit)
    suspend fun retrieveAllCurrency(request: FetchAllCurrencyRequest?, onResult: (FetchAllCurrencyResponse?) -> Unit)
    /**
     * Unlike the other four members, this one is not suspend and requires a non-null request. A
     * caller can invoke it outside a coroutine, but cannot pass null.
     */
    fun retrieveAllProduct(request: RetrieveProductRequest, onResult: (RetrieveProductResponse?) -> Unit)
}
