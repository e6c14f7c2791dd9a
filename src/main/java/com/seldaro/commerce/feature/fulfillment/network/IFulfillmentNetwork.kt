/*
 * Declares the callback-style contract for fulfillment calls, with one method per operation that
 * takes a request and delivers its response to onResult. None of the methods are suspend functions
 * and all return Unit, so callers get results only through the callback.
 */
package com.seldaro.commerce.feature.fulfillment.network

import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.CreateFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.DeliverOrderRequest
import com.seldaro.core.feature.fulfillment.network.PackItemsRequest
import com.seldaro.core.feature.fulfillment.network.PickItemsRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.RetrieveFulfillmentResponse
import com.seldaro.core.feature.fulfillment.network.ShipOrderRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentRequest
import com.seldaro.core.feature.fulfillment.network.UpdateFulfillmentResponse

interface IFulfillmentNetwork {
    
    /**
     * Only create and retrieve have response types of their own.
     */
    fun create(request: CreateFulfillmentRequest, onResult: (CreateFulfillmentResponse?) -> Unit)
    
    /**
     * Deliver, pack, pick and ship all report an UpdateFulfillmentResponse, the same type that
     * update returns, so one handler can serve every state-changing call.
     */
    fun deliverOrder(request: DeliverOrderRequest, onResult: (UpdateFulfillmentResponse?) -> Unit)
    
    fun packItems(request: PackItemsRequest, onResult: (UpdateFulfillmentResponse?) -> Unit)
    
    fun pickItems(request: PickItemsRequest, onResult: (UpdateFulfillmentResponse?) -> Unit)
    
    fun retrieve(request: RetrieveFulfillmentRequest, onResult: (RetrieveFulfillmentResponse?) -> Unit)
    
    fun shipOrder(request: ShipOrderRequest, onResult: (UpdateFulfillmentResponse?) -> Unit)
    
    /**
     * Every result is nullable; null means there was no usable response (blank body, failed
     * status or error).
     */
    fun update(request: UpdateFulfillmentRequest, onResult: (UpdateFulfillmentResponse?) -> Unit)
}
