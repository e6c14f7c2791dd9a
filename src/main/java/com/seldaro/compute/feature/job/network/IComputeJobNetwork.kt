/*
 * Declares the network contract for compute jobs. Each request-style operation is a suspend
 * function that hands its result to an `onResult` callback instead of returning it, and the
 * callback's parameter is nullable. Log streaming is the one exception: it returns a `Flow` of
 * lines.
 */
package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import kotlinx.coroutines.flow.Flow

interface IComputeJobNetwork {

    suspend fun submitJob(
        request: SubmitComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit
    )

    suspend fun bulkSubmitJob(
        request: BulkSubmitComputeJobRequest,
        onResult: (BulkSubmitComputeJobResponse?) -> Unit
    )

    suspend fun retrieveJob(
        request: RetrieveComputeJobRequest,
        onResult: (RetrieveComputeJobResponse?) -> Unit
    )

    suspend fun listJobs(
        request: ListComputeJobsRequest,
        onResult: (ListComputeJobsResponse?) -> Unit
    )

    /**
     * `cancelJob` and `retryJob` report through `SubmitComputeJobResponse` rather than a response
     * type of their own.
     */
    suspend fun cancelJob(
        request: CancelComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit
    )

    suspend fun retryJob(
        request: RetryComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit
    )

    /**
     * `getStats` takes no request object, only the callback.
     */
    suspend fun getStats(onResult: (ComputeStatsResponse?) -> Unit)

    /**
     * This is not a suspend function. Callers get log lines by collecting the returned `Flow`.
     */
    fun streamJobLogs(jobId: String): Flow<String>
}
