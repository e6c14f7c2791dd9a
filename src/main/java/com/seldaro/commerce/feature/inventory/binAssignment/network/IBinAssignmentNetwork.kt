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

/**
 * Each call hands its result to onResult instead of returning it, so callers act inside the
 * callback.
 */
interface IBinAssignmentNetwork {
    suspend fun create(request: CreateBinAssignmentRequest, onResult: (CreateBinAssignmentResponse) -> Unit)
    suspend fun retrieve(request: RetrieveBinAssignmentRequest, onResult: (RetrieveBinAssignmentResponse) -> Unit)
    /**
     * Product and location listings share RetrieveBinAssignmentsResponse, so one result handler
     * can serve both.
     */
    suspend fun listByProduct(request: RetrieveBinAssignmentsByProductRequest, onResult: (RetrieveBinAssignmentsResponse) -> Unit)
    suspend fun listByLocation(request: RetrieveBinAssignmentsByLocationRequest, onResult: (RetrieveBinAssignmentsResponse) -> Unit)
    suspend fun update(request: UpdateBinAssignmentRequest, onResult: (UpdateBinAssignmentResponse) -> Unit)
    suspend fun delete(request: DeleteBinAssignmentRequest, onResult: (DeleteBinAssignmentResponse) -> Unit)
}
