/*
 * Declares the network contract for purchase orders: retrieve, cancel, create, delete, update,
 * send and receive. Each operation comes in two forms. The callback form hands a nullable response
 * to onResult, and the Async form returns a Result. The interface fixes only these types; building
 * requests and mapping failures onto these shapes is left to implementations. Whether the request
 * may be null differs between the two forms of retrieve and of receive, so callers switching forms
 * must check it.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

interface IPurchaseOrderNetwork {

    /**
     * This is the only callback operation whose request may be null. The response passed to
     * onResult is nullable too, so callers must handle a null result.
     */
    suspend fun retrieve(
        request: RetrievePurchaseOrderRequest?,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    )

    suspend fun cancel(
        request: CancelPurchaseOrderRequest,
        onResult: (CancelPurchaseOrderResponse?) -> Unit
    )

    suspend fun create(request: CreatePurchaseOrderRequest, onResult: (CreatePurchaseOrderResponse?) -> Unit)

    suspend fun delete(request: DeletePurchaseOrderRequest, onResult: (DeletePurchaseOrderResponse?) -> Unit)

    suspend fun update(request: UpdatePurchaseOrderRequest, onResult: (UpdatePurchaseOrderResponse?) -> Unit)

    suspend fun send(request: SendPurchaseOrderRequest, onResult: (SendPurchaseOrderResponse?) -> Unit)

    suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit
    )

    /**
     * The Async forms return Result with a non-null response type, so an absent response cannot
     * appear as a success and has to be carried as a Result failure.
     */
    suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse>

    suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse>

    suspend fun deleteAsync(request: DeletePurchaseOrderRequest): Result<DeletePurchaseOrderResponse>

    /**
     * Accepts a null request, unlike its callback counterpart receive, which requires one.
     */
    suspend fun receiveAsync(request: ReceivePurchaseOrderRequest?): Result<ReceivePurchaseOrderResponse>

    /**
     * Requires a non-null request, whereas the callback form of retrieve accepts null.
     */
    suspend fun retrieveAsync(
        request: RetrievePurchaseOrderRequest
    ): Result<RetrievePurchaseOrderResponse>

    suspend fun sendAsync(request: SendPurchaseOrderRequest): Result<SendPurchaseOrderResponse>

    suspend fun updateAsync(request: UpdatePurchaseOrderRequest): Result<UpdatePurchaseOrderResponse>
}
