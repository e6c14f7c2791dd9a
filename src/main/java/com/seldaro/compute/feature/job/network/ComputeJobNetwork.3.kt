package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class ComputeJobNetwork() : BaseNetwork(), IComputeJobNetwork {
    companion object {
        // Resolves the instance registered in the root Koin scope.
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Posts the cancel request. onResult receives null for a non-2xx status, a blank body, a JSON
     * null body or any other thrown error.
     */
    override suspend fun cancelJob(request: CancelComputeJobRequest?, onResult: (SubmitComputeJobResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/cancel"
        )
        try {
            // A new key is drawn on every call, so calling this method again does not reuse the
            // earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "cancelJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty success body is treated like a failure rather than handed to the decoder.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            val decoder = getDecoder()
            // The nullable serializer lets a literal JSON null body decode to null.
            onResult(decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            // Coroutine cancellation is rethrown so it reaches the caller's scope and is not
            // reported as a failed result; onResult is not called in that case.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "cancelJob failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same contract as cancelJob, against the retry endpoint.
     */
    override suspend fun retryJob(request: RetryComputeJobRequest?, onResult: (SubmitComputeJobResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/retry"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "retryJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            val decoder = getDecoder()
            onResult(decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "retryJob failed: ${e.message}", e)
            onResult(null)
        }
    }
}
