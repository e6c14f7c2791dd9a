package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Both calls report through onResult, passing null for a non-2xx status, a blank body, a JSON null
 * or any thrown failure other than cancellation.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        private const val tag = "ComputeJobNetwork"

        private const val COMPUTE_API = "/api/compute"
        private const val BULK_JOBS = "/jobs/bulk"
        private const val RETRIEVE_JOBS = "/jobs/retrieve"

        /**
         * Resolves the instance from Koin, so Koin must already be started.
         */
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun bulkSubmitJob(
        request: BulkSubmitComputeJobRequest,
        onResult: (BulkSubmitComputeJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_API, BULK_JOBS)
        try {
            // The key is obtained inside this call, so calling the method again obtains it again
            // rather than reusing this one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "bulkSubmitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            // Decoding to a nullable type lets a literal JSON null body come through as null
            // instead of failing.
            onResult(decoder.decodeFromString<BulkSubmitComputeJobResponse?>(body))
        } catch (error: CancellationException) {
            throw error	// cancellation propagates instead of being reported as a failure
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "bulkSubmitJob failed: ${error.message}", error)
            onResult(null)
        }
    }

    override suspend fun retrieveJob(
        request: RetrieveComputeJobRequest,
        onResult: (RetrieveComputeJobResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_API, RETRIEVE_JOBS)
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            onResult(decoder.decodeFromString<RetrieveComputeJobResponse?>(body))
        } catch (error: CancellationException) {
            throw error	// cancellation propagates instead of being reported as a failure
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "retrieveJob failed: ${error.message}", error)
            onResult(null)
        }
    }

}
