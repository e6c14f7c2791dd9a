/*
 * Declares the transfer order network contract in two styles: callback methods that hand a
 * nullable response to onResult, and Async methods that return a Result. Create and receive answer
 * with a detail response, while update, ship and cancel answer with a plain TransferOrderResponse,
 * and list answers with TransferOrdersResponse.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

/**
 * Marked internal, so only code in this module can implement or call it.
 */
internal interface ITransferOrderNetwork {
    suspend fun create(
        request: CreateTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit
    )
    suspend fun update(
        request: UpdateTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    )
    suspend fun ship(
        request: ShipTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    )
    /**
     * The request is nullable here and in cancel, unlike in create, update and ship.
     */
    suspend fun receiveItems(
        request: ReceiveTransferOrderRequest?,
        onResult: (TransferOrderDetailResponse?) -> Unit
    )
    suspend fun cancel(
        request: CancelTransferOrderRequest?,
        onResult: (TransferOrderResponse?) -> Unit
    )
    /**
     * The callback argument of retrieve and delete is named resp, which has no effect on callers
     * passing a lambda.
     */
    suspend fun retrieve(request: RetrieveTransferOrderRequest, onResult: (resp: TransferOrderDetailResponse?) -> Unit)
    suspend fun list(
        request: RetrieveTransferOrdersRequest,
        onResult: (TransferOrdersResponse?) -> Unit
    )
    suspend fun delete(request: DeleteTransferOrderRequest, onResult: (resp: DeleteTransferOrderResponse?) -> Unit)

    /**
     * The Async variants carry success or failure in the returned Result, so callers read the
     * response with getOrNull and the error with exceptionOrNull.
     */
    suspend fun createAsync(
        request: CreateTransferOrderRequest
    ): Result<TransferOrderDetailResponse>

    suspend fun deleteAsync(
        request: DeleteTransferOrderRequest
    ): Result<DeleteTransferOrderResponse>

    /**
     * Here the request is nullable, while the callback-style retrieve requires a non-null one.
     */
    suspend fun retrieveAsync(request: RetrieveTransferOrderRequest?): Result<TransferOrderDetailResponse>

    suspend fun listAsync(
        request: RetrieveTransferOrdersRequest
    ): Result<TransferOrdersResponse>

    suspend fun receiveItemsAsync(
        request: ReceiveTransferOrderRequest?,
    ): Result<TransferOrderDetailResponse>

    /**
     * cancelAsync requires a non-null request, although the callback-style cancel accepts null.
     */
    suspend fun cancelAsync(request: CancelTransferOrderRequest): Result<TransferOrderResponse>

    suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse>
}
