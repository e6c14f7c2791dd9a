package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Ktor-backed implementation of the compute-templates REST surface.
 *
 * Requests are sent as JSON with a fresh `Idempotency-Key` header. A non-success
 * status, a blank body or any failure is reported as `onResult(null)`; failures
 * are logged.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    // ── Templates ─────────────────────────────────────────────────────────────

    override suspend fun reviewTemplate(
        request: ReviewComputeTemplateRequest?,
        onResult: ((res: RetrieveComputeTemplateResponse?) -> Unit)
    ) {
        // Resolved outside apiCall, so an exception here reaches the caller and onResult is not
        // invoked.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/marketplace/review")
        apiCall("reviewTemplate", onResult) {
            // Generated inside the block, so every call to reviewTemplate sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                    onResult(null)
                }
                // A successful status with an empty or whitespace body yields null without going
                // through the decoder.
                text.isBlank() -> onResult(null)
                else -> onResult(
                    decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, text)
                )
            }
        }
    }

    // ── Shared API call wrapper ───────────────────────────────────────────────

    /**
     * Runs a suspending service call with uniform error handling.
     *
     * On any exception (network IO, deserialization, …) the error is logged via
     * [SeldaroLogger] and [onResult] receives `null`; [CancellationException] is
     * rethrown so structured-concurrency cancellation still works correctly.
     */
    private suspend inline fun <T> apiCall(
        tag: String,
        onResult: (T?) -> Unit,
        block: () -> Unit,
    ) {
        try {
            // apiCall is inline, so this lambda may call the suspending post and bodyAsText even
            // though its type is not suspend.
            block()
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$tag failed: ${e.message}", e)
            // If onResult throws inside block, the exception lands here too, so onResult runs a
            // second time with null.
            onResult(null)
        }
    }

    companion object {
        /** Convenience accessor for one-off / platform layers that can't inject by type. */
        fun shared(): ComputeTemplateNetwork = SeldaroKoin.get<ComputeTemplateNetwork>()

    }
}
