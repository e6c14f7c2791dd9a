/*
 * Sends a trending request as a JSON POST to the GET_TRENDING endpoint and delivers the decoded
 * GetRecommendationsResponse through onResult. Blank bodies, non-success statuses and errors other
 * than cancellation all produce null instead of an exception. The flow matches the user request
 * variant step for step.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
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

internal suspend fun RecommendationNetwork.getTrending(
    request: GetTrendingRequest,
    onResult: (GetRecommendationsResponse?) -> Unit,
) {
    val fullApiUrl =
        SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "GET_TRENDING")
    try {
        // A fresh key is created for each call, so every invocation carries a distinct
        // Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(fullApiUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // This runs before the status check. A failed request with an empty body reaches
        // onResult(null) here, and its HTTP code is never logged.
        if (payload.isBlank()) {
            SeldaroLogger.e(
                "RecommendationNetwork",
                "getTrending: null response or payload"
            )
            onResult(null)
            return
        }

        SeldaroLogger.d(
            "RecommendationNetwork",
            "getTrending: success"
        )

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("RecommendationNetwork", "getTrending: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // If decoding throws here, the catch below handles it and onResult still receives null.
        onResult(json.decodeFromString<GetRecommendationsResponse?>(payload))
    } catch (throwable: Throwable) {
        // Rethrowing lets coroutine cancellation reach the caller instead of being turned into a
        // null result.
        if (throwable is CancellationException) throw throwable
        SeldaroLogger.e("RecommendationNetwork", "getTrending failed: ${throwable.message}", throwable)
        onResult(null)
    }
}
