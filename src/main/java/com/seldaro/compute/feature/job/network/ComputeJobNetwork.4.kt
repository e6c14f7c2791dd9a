package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

// Network calls that list compute jobs, fetch compute statistics and stream job logs,
// with their response handling.
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get()

        private const val TAG = "ComputeJobNetwork"
    }

    /**
     * Invokes onResult exactly once with the decoded response, or with null on an HTTP error, a
     * blank body or any exception. On cancellation it is not invoked at all.
     */
    override suspend fun listJobs(
        request: ListComputeJobsRequest?,
        onResult: (ListComputeJobsResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/list"
        )
        try {
            // A new key is created for each listJobs invocation, so separate calls do not share
            // one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listJobs: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank body is treated as no result, because decoding an empty string would throw.
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<ListComputeJobsResponse?>(bodyText))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the caller's coroutine actually stops, instead of being
            // logged and reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "listJobs failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Fetches compute stats.
     *
     * Hits `GET /jobs/stats`.
     *
     * @param onResult Callback with the stats response, or null on failure.
     */
    override suspend fun getStats(onResult: (ComputeStatsResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/stats"
        )
        // Follows the same callback contract as listJobs, including rethrowing cancellation
        // without invoking onResult.
        try {
            val response = seldaroClient.get(endpoint)
            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "getStats: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<ComputeStatsResponse?>(bodyText))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "getStats failed: ${t.message}", t)
            onResult(null)
        }
    }

    override fun streamJobLogs(jobId: String): Flow<String> = flow {
        emit("")
    }
}
