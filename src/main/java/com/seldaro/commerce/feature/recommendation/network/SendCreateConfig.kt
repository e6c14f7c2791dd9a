/*
 * Sends a recommendation create-config request as a JSON POST and reports the outcome through
 * onResult instead of a return value. Each call gets a new idempotency key, and the body is read
 * as text before the status is checked. onResult gets the decoded response, or null for a blank
 * body, a non-success status or a caught error.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException

/** POSTs [request] to the CREATE_CONFIG endpoint and passes the decoded response, or null on failure, to [onResult]. */
internal suspend fun RecommendationNetwork.sendCreateConfig(
    request: CreateRecommendationConfigRequest?,
    onResult: (CreateRecommendationConfigResponse?) -> Unit
) {
    // Resolved outside the try, so an exception here reaches the caller and onResult is never
    // invoked.
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/recommendation/", "CREATE_CONFIG")
    try {
        val key = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient
            .post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        val text = response.bodyAsText()
        // Checked before the status, so an error status with an empty body is logged as a missing
        // payload rather than by its code.
        if (text.isBlank()) {
            SeldaroLogger.e("RecommendationNetwork", "createConfig: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("RecommendationNetwork", "createConfig: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("RecommendationNetwork", "createConfig: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a JSON null body decode to null, while malformed JSON
        // throws and ends up in the catch.
        onResult(
            json.decodeFromString(
                CreateRecommendationConfigResponse.serializer().nullable,
                text
            )
        )
    } catch (e: Throwable) {
        // Rethrown so that cancelling the calling coroutine is not turned into a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("RecommendationNetwork", "createConfig failed: ${e.message}", e)
        onResult(null)
    }
}
