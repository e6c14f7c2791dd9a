package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Ktor REST bindings for the compute-templates endpoints under `/api/compute`:
 *   • `POST /templates/submit`              → submitFromTemplate
 *   • `POST /templates/marketplace/submit`  → submitForReview
 *
 * Each call attaches a fresh `Idempotency-Key` header.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        /**
         * Resolves the instance from Koin; this throws if no ComputeTemplateNetwork definition is
         * registered.
         */
        fun shared(): ComputeTemplateNetwork =
            KoinPlatform.getKoin().get<ComputeTemplateNetwork>()
    }

    override suspend fun submitFromTemplate(
        request: SubmitFromTemplateRequest?,
        onResult: (SubmitFromTemplateResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/submit")

        try {
            // A new key is generated on every call, so calling again after a failure does not
            // reuse the earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = statement.execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ComputeTemplateNetwork",
                    "shared: HTTP ${response.status.value}"
                )
                // On every path onResult is invoked exactly once, either with null or with the
                // decoded body.
                onResult(null)
                return
            }
            // A successful but empty body is reported as null, the same as a failed call, so
            // callers cannot tell them apart. Decoding a blank string would throw instead.
            if (raw.isBlank()) {
                onResult(null); return
            }
            // Decoding into a nullable type means a literal JSON `null` body also yields null.
            onResult(decoder.decodeFromString<SubmitFromTemplateResponse?>(raw))
        } catch (t: Throwable) {
            // Coroutine cancellation must propagate; without this rethrow the catch below would
            // turn it into an ordinary null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "submitFromTemplate failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun submitForReview(
        request: SubmitTemplateForReviewRequest?,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = statement.execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ComputeTemplateNetwork",
                    "shared: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            if (raw.isBlank()) {
                onResult(null); return
            }
            onResult(decoder.decodeFromString<RetrieveComputeTemplateResponse?>(raw))
        } catch (t: Throwable) {
            // Same cancellation rule as in submitFromTemplate.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "submitForReview failed: ${t.message}", t)
            onResult(null)
        }
    }
}
