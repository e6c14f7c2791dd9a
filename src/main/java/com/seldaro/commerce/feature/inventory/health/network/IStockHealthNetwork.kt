/*
 * Declares the network contract for fetching stock health. Implementations take a request and hand
 * back the decoded response through a callback.
 */
package com.seldaro.commerce.feature.inventory.health.network

import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

/**
 * Network protocol for StockHealth feature.
 */
interface IStockHealthNetwork {
    /**
     * The result arrives through onResult instead of a return value, and the response type is
     * nullable, so every caller must handle a null response as well as a filled one.
     */
    suspend fun retrieve(request: RetrieveStockHealthRequest, onResult: (RetrieveStockHealthResponse?) -> Unit)
}
