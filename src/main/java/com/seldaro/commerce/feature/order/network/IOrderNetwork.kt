/*
 * Declares callback-style order operations for the network layer; each call reports through
 * onResult with a nullable response, so callers must handle a null result.
 */
package com.seldaro.commerce.feature.order.network

import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse

interface IOrderNetwork {
    fun create(request: CreateOrderRequest, onResult: (CreateOrderResponse?) -> Unit)
    fun update(request: UpdateOrderRequest, onResult: (UpdateOrderResponse?) -> Unit)
    fun retrieve(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit)
    /**
     * Shares retrieve's request and response types; only the method chosen distinguishes a
     * paginated fetch from a plain retrieval.
     */
    fun fetchPaginated(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit)
}
