/*
 * Posts a feature-flag creation request as JSON and reports the outcome through onResult rather
 * than a return value. A non-success status, a blank body or a non-cancellation exception gives
 * null, and a successful body is decoded into the response type.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagResponse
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

internal suspend fun FeatureFlagNetwork.createFeatureFlagCall(
    request: CreateFeatureFlagRequest,
    onResult: (CreateFeatureFlagResponse?) -> Unit
) {
    // The endpoint is resolved outside the try block, so an exception here reaches the caller and
    // onResult is not invoked.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "CREATE_FEATURE_FLAG")
    try {
        // A new key is generated on every invocation, so two calls with the same request send
        // different keys.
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
            SeldaroLogger.e("FeatureFlagNetwork", "create: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        if (text.isBlank()) { onResult(null); return }
        // The nullable serializer lets a body that is JSON null decode to null too.
        onResult(json.decodeFromString(CreateFeatureFlagResponse.serializer().nullable, text))
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops, instead of being logged as a failed
        // create and answered with null.
        if (e is CancellationException) throw e
        SeldaroLogger.e("FeatureFlagNetwork", "create failed", e)
        onResult(null)
    }
}
