/*
 * Declares the network operations for pre-orders and for backorder configs, each taking a typed
 * request object. The callback methods are suspend functions and deliver their answer through
 * onResult with a nullable response type, so callers must handle a null result. Status changes
 * have their own request, separate from general pre-order updates. Deleting a backorder config
 * reports a PreOrderOperationResponse rather than the config itself. Only create, retrieve and
 * list pre-orders also have Result-returning variants, which hand back the value directly instead
 * of through a callback.
 */
package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.feature.preorder.network.BackorderConfigListResponse
import com.seldaro.core.feature.preorder.network.BackorderConfigResponse
import com.seldaro.core.feature.preorder.network.CancelPreOrderRequest
import com.seldaro.core.feature.preorder.network.CreateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.CreatePreOrderRequest
import com.seldaro.core.feature.preorder.network.DeleteBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.FulfillPreOrderRequest
import com.seldaro.core.feature.preorder.network.ListBackorderConfigsRequest
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.feature.preorder.network.PreOrderOperationResponse
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.RetrieveBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.RetrievePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdateBackorderConfigRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
import com.seldaro.core.feature.preorder.network.UpdatePreOrderStatusRequest

/**
 * Network abstraction for pre-order and backorder config operations.
 */
internal interface IPreOrderNetwork {

    /**
     * List pre-orders.
     */
    suspend fun listPreOrders(request: ListPreOrdersRequest, onResult: (PreOrderListResponse?) -> Unit)

    /**
     * Retrieve a single pre-order.
     */
    suspend fun retrievePreOrder(request: RetrievePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)

    /**
     * Create a new pre-order.
     */
    suspend fun createPreOrder(request: CreatePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)

    /**
     * Update a pre-order.
     */
    suspend fun updatePreOrder(request: UpdatePreOrderRequest, onResult: (PreOrderResponse?) -> Unit)

    /**
     * Update a pre-order's status (transition state machine).
     */
    suspend fun updatePreOrderStatus(request: UpdatePreOrderStatusRequest, onResult: (PreOrderResponse?) -> Unit)

    /**
     * Fulfill a pre-order.
     */
    suspend fun fulfillPreOrder(request: FulfillPreOrderRequest, onResult: (PreOrderResponse?) -> Unit)

    /**
     * Cancel a pre-order.
     */
    suspend fun cancelPreOrder(request: CancelPreOrderRequest, onResult: (PreOrderResponse?) -> Unit)

    // ── Backorder Configs ──

    /**
     * List backorder configs.
     */
    suspend fun listBackorderConfigs(request: ListBackorderConfigsRequest, onResult: (BackorderConfigListResponse?) -> Unit)

    /**
     * Retrieve a single backorder config.
     */
    suspend fun retrieveBackorderConfig(request: RetrieveBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)

    /**
     * Create a backorder config.
     */
    suspend fun createBackorderConfig(request: CreateBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)

    /**
     * Update a backorder config.
     */
    suspend fun updateBackorderConfig(request: UpdateBackorderConfigRequest, onResult: (BackorderConfigResponse?) -> Unit)

    /**
     * Delete a backorder config.
     */
    suspend fun deleteBackorderConfig(request: DeleteBackorderConfigRequest, onResult: (PreOrderOperationResponse?) -> Unit)

    /**
     * Result-returning counterpart of createPreOrder: the caller gets the PreOrderResponse from
     * the return value instead of an onResult lambda, and any failure is carried inside the Kotlin
     * Result, read with getOrNull or exceptionOrNull.
     */
    suspend fun createPreOrderAsync(request: CreatePreOrderRequest): Result<PreOrderResponse>

    /**
     * Same request type as the callback retrievePreOrder, but the response arrives as the return
     * value wrapped in a Result rather than through a callback.
     */
    suspend fun retrievePreOrderAsync(request: RetrievePreOrderRequest): Result<PreOrderResponse>

    /**
     * Unlike the callback listPreOrders, the request here is nullable, so a caller may pass null
     * instead of building a ListPreOrdersRequest; how null is handled depends on the
     * implementation.
     */
    suspend fun listPreOrdersAsync(request: ListPreOrdersRequest?): Result<PreOrderListResponse>
}
