/*
 * Declares how compute executions are fetched over the network, listed either by job or by node.
 * Each call hands its outcome to a callback that takes a nullable response.
 */
package com.seldaro.compute.feature.execution.network

import com.seldaro.compute.feature.execution.model.ListExecutionsByJobRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsByNodeRequest
import com.seldaro.compute.feature.execution.model.ListExecutionsResponse

interface IComputeExecutionNetwork {
    suspend fun listByJob(
        request: ListExecutionsByJobRequest,
        onResult: (ListExecutionsResponse?) -> Unit
    )
    suspend fun listByNode(
        request: ListExecutionsByNodeRequest,
        onResult: (ListExecutionsResponse?) -> Unit
    )
}
