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

/**
 * Every call suspends yet hands its response to onResult rather than returning it.
 */
interface ITransferOrderNetwork {
    /**
     * create, receiveItems and retrieve answer with TransferOrderDetailResponse; update, ship and
     * cancel with TransferOrderResponse; list with TransferOrdersResponse. Callers must not assume
     * one response shape.
     */
    suspend fun create(request: CreateTransferOrderRequest, onResult: (TransferOrderDetailResponse) -> Unit)
    suspend fun update(request: UpdateTransferOrderRequest, onResult: (TransferOrderResponse) -> Unit)
    suspend fun ship(request: ShipTransferOrderRequest, onResult: (TransferOrderResponse) -> Unit)
    /**
     * Receiving items answers with the detail response, like create, not the plain one that ship
     * returns.
     */
    suspend fun receiveItems(request: ReceiveTransferOrderRequest, onResult: (TransferOrderDetailResponse) -> Unit)
    suspend fun cancel(request: CancelTransferOrderRequest, onResult: (TransferOrderResponse) -> Unit)
    suspend fun retrieve(request: RetrieveTransferOrderRequest, onResult: (TransferOrderDetailResponse) -> Unit)
    suspend fun list(request: RetrieveTransferOrdersRequest, onResult: (TransferOrdersResponse) -> Unit)
    suspend fun delete(request: DeleteTransferOrderRequest, onResult: (DeleteTransferOrderResponse) -> Unit)
}
