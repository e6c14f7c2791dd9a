/*
 * Declares the module-internal contract for restock alert network operations, each in two forms.
 * The create, update, delete, retrieve and checkAlerts methods deliver a nullable response through
 * an onResult callback, while the Async variants return a Result that carries either the response
 * or the failure. Implementations must provide both forms for every operation.
 */
package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.feature.inventory.network.DeleteRestockAlertRequest
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsResponse
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.RetrieveRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

internal interface IRestockAlertNetwork {
    /**
     * The request may be null, so implementations must handle a missing request before building
     * the call; the callback's response may also be null.
     */
    suspend fun create(
        request: CreateRestockAlertRequest?,
        onResult: (CreateRestockAlertResponse?) -> Unit
    )
    suspend fun update(
        request: UpdateRestockAlertRequest?,
        onResult: (UpdateRestockAlertResponse?) -> Unit,
    )
    suspend fun delete(
        request: DeleteRestockAlertRequest?,
        onResult: (DeleteRestockAlertResponse?) -> Unit,
    )
    suspend fun retrieve(
        request: RetrieveRestockAlertRequest?,
        onResult: (RetrieveRestockAlertResponse?) -> Unit
    )
    /**
     * Unlike the other callback methods, this one takes a non-null request.
     */
    suspend fun checkAlerts(
        request: CheckRestockAlertsRequest,
        onResult: (CheckRestockAlertsResponse?) -> Unit,
    )

    /**
     * Returns the response wrapped in Result, so callers inspect success or failure with Result's
     * accessors instead of checking for null.
     */
    suspend fun checkAlertsAsync(request: CheckRestockAlertsRequest): Result<CheckRestockAlertsResponse>

    suspend fun createAsync(request: CreateRestockAlertRequest): Result<CreateRestockAlertResponse>

    /**
     * Every Async variant takes a non-null request, unlike the nullable requests of most callback
     * methods.
     */
    suspend fun deleteAsync(
        request: DeleteRestockAlertRequest,
    ): Result<DeleteRestockAlertResponse>

    suspend fun retrieveAsync(request: RetrieveRestockAlertRequest): Result<RetrieveRestockAlertResponse>

    suspend fun updateAsync(
        request: UpdateRestockAlertRequest,
    ): Result<UpdateRestockAlertResponse>
}
