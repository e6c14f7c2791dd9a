/*
 * Posts a feature-flag evaluation request as JSON and delivers the decoded response, or null, to
 * onResult. Null covers an HTTP error status, an empty or whitespace-only body, a JSON null body
 * and any exception other than cancellation, which is logged first.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

internal suspend fun FeatureFlagNetwork.evaluateFeatureFlagCall(
    request: EvaluateFeatureFlagRequest,
    onResult: (EvaluateFeatureFlagResponse?) -> Unit
) {
    // The lookup runs before the try block, so a failure here escapes to the caller without any
    // call to onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "EVALUATE_FEATURE_FLAG")
    try {
        // Each evaluation gets its own freshly generated key, even when the same request is sent
        // again.
        val idempotencyKey = IdempotencyKey.fresh()
        val builder = HttpRequestBuilder()
        builder.method = HttpMethod.Post
        builder.url(endpoint)
        builder.contentType(ContentType.Application.Json)
        builder.header("Idempotency-Key", idempotencyKey)
        builder.setBody(request)
        builder.method = HttpMethod.Post
        val response: HttpResponse = HttpStatement(builder, seldaroClient).execute()
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("FeatureFlagNetwork", "evaluate: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank success body gives null instead of being handed to the decoder.
        if (text.isBlank()) { onResult(null); return }
        onResult(json.decodeFromString(EvaluateFeatureFlagResponse.serializer().nullable, text))
    } catch (e: Throwable) {
        // Rethrowing keeps coroutine cancellation working; swallowing it would turn a cancelled
        // evaluation into a logged failure with a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("FeatureFlagNetwork", "evaluate failed", e)
        onResult(null)
    }
}
