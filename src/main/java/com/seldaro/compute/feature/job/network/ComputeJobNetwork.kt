package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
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

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {
    /**
     * Submits a new compute job. Reports null to [onResult] on any failure.
     */
    override suspend fun submitJob(
        request: SubmitComputeJobRequest?,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")
            // A fresh Idempotency-Key is generated for each call.
            val key = IdempotencyKey.fresh()
            val res = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val bytes = res.bodyAsText()
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "submitJob: HTTP ${res.status.value}")
                onResult(null)
                return
            }
            // A successful status with an empty or whitespace-only body is reported as null
            // instead of reaching the decoder.
            if (bytes.isBlank()) {
                onResult(null)
                return
            }
            // The nullable serializer lets a literal JSON null body decode to a null result rather
            // than failing.
            onResult(decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, bytes))
        } catch (cause: Throwable) {
            // Rethrow cancellation so the coroutine's cancellation propagates instead of being
            // turned into a null result.
            if (cause is CancellationException) throw cause
            SeldaroLogger.e(TAG, "submitJob failed: ${cause.message}", cause)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "ComputeJobNetwork"

        /**
         * Resolved from Koin on every call; fails unless a ComputeJobNetwork binding is
         * registered.
         */
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get()
    }
}
