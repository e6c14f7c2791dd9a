/*
 * Declares the contract for bin assignment network calls, offering each operation in two styles.
 * The callback methods pass a nullable response to onResult, while the Async methods return a
 * Result instead. The operations are create, retrieve, list by product, list by location, update
 * and delete, each with its own request and response types from the core location network package.
 */
package com.seldaro.commerce.feature.inventory.binAssignment.network

import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.CreateBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.DeleteBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsByProductRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveBinAssignmentsResponse
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentRequest
import com.seldaro.core.feature.inventory.location.network.UpdateBinAssignmentResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

interface IBinAssignmentNetwork {
    /**
     * onResult may receive null, and this form has no separate error value of the kind
     * createAsync's Result carries.
     */
    suspend fun create(
        request: CreateBinAssignmentRequest,
        onResult: (CreateBinAssignmentResponse?) -> Unit
    )
    suspend fun retrieve(
        request: RetrieveBinAssignmentRequest,
        onResult: (RetrieveBinAssignmentResponse?) -> Unit
    )
    /**
     * The request is nullable here and in listByProductAsync.
     */
    suspend fun listByProduct(
    request: RetrieveBinAssignmentsByProductRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  )
    /**
     * The request is nullable here, but listByLocationAsync takes a non-null one, so a caller
     * switching to the Async form must supply a request.
     */
    suspend fun listByLocation(
    request: RetrieveBinAssignmentsByLocationRequest?,
    onResult: (RetrieveBinAssignmentsResponse?) -> Unit
  )
    suspend fun update(
        request: UpdateBinAssignmentRequest,
        onResult: (UpdateBinAssignmentResponse?) -> Unit
    )
    suspend fun delete(
        request: DeleteBinAssignmentRequest,
        onResult: (DeleteBinAssignmentResponse?) -> Unit
    )

    /**
     * A Result lets a failure carry its Throwable, which the callback form can only report as a
     * null response.
     */
    suspend fun createAsync(request: CreateBinAssignmentRequest
    ): Result<CreateBinAssignmentResponse>

    /**
     * This is the Result form of delete, with a non-null request as in the callback version.
     */
    suspend fun deleteAsync(
        request: DeleteBinAssignmentRequest
    ): Result<DeleteBinAssignmentResponse>

    suspend fun listByLocationAsync(
        request: RetrieveBinAssignmentsByLocationRequest,
    ): Result<RetrieveBinAssignmentsResponse>

    suspend fun listByProductAsync(request: RetrieveBinAssignmentsByProductRequest?): Result<RetrieveBinAssignmentsResponse>

    /**
     * The request is non-null here, as in the callback retrieve.
     */
    suspend fun retrieveAsync(request: RetrieveBinAssignmentRequest): Result<RetrieveBinAssignmentResponse>

    suspend fun updateAsync(request: UpdateBinAssignmentRequest): Result<UpdateBinAssignmentResponse>
}
