/*
 * Sends every create request concurrently through createAsync and collects each Result in the same
 * order as the input list.
 */
package com.seldaro.commerce.feature.sale.network

import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.CreateSaleResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Executes a bulk create request using parallel async API calls.
 */
internal suspend fun SaleNetwork.createAllAsync(
    requests: List<CreateSaleRequest>
): List<Result<CreateSaleResponse>> = coroutineScope {
    // Every async call is started before awaitAll, and an empty list returns an empty list.
    requests.map { request ->
        async { createAsync(request) }
    }.awaitAll()
}
