/*
 * Posts a user recommendation request as JSON to the configured GET_FOR_USER endpoint and passes
 * the decoded response to onResult. It passes null instead when the body is blank, the status is
 * not a success, or any error other than cancellation is thrown. Results come back only through
 * the callback, never as a return value.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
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

internal suspend fun RecommendationNetwork.getForUser(
    request: GetRecommendationsForUserRequest,
    onResult: (GetRecommendationsResponse?) -> Unit,
) {
    val fullApiUrl =
        SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "GET_FOR_USER")
    try {
        // A new key is generated on every call, so two invocations never send the same
        // Idempotency-Key value.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(fullApiUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // This check runs before the status check. An error response with an empty body is
        // therefore logged under this message, not under its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e(
                "RecommendationNetwork",
                "getForUser: null response or payload"
            )
            onResult(null)
            return
        }

        SeldaroLogger.d(
            "RecommendationNetwork",
            "getForUser: success"
        )

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("RecommendationNetwork", "getForUser: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable type argument lets a JSON null body decode to null instead of throwing.
        onResult(json.decodeFromString<GetRecommendationsResponse?>(payload))
    } catch (throwable: Throwable) {
        // Cancellation is rethrown so the coroutine stops normally instead of being reported as a
        // null result.
        if (throwable is CancellationException) throw throwable
        SeldaroLogger.e("RecommendationNetwork", "getForUser failed: ${throwable.message}", throwable)
        onResult(null)
    }
}
