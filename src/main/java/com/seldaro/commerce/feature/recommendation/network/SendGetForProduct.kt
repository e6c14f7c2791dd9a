/*
 * Fetches recommendations for a product with a JSON POST and hands the result to onResult rather
 * than returning it. The endpoint comes from the shared config, and a fresh idempotency key is
 * attached per call. A blank body, a non-success status or any caught error yields null; a
 * decodable body yields the parsed response, and cancellation propagates.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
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

/** POSTs [request] to the GET_FOR_PRODUCT endpoint and passes the decoded response, or null on failure, to [onResult]. */
internal suspend fun RecommendationNetwork.sendGetForProduct(
    request: GetRecommendationsForProductRequest?,
    onResult: (GetRecommendationsResponse?) -> Unit
) {
    // Runs before the try, so a failure resolving the endpoint propagates to the caller without a
    // callback.
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/recommendation/", "GET_FOR_PRODUCT")
    try {
        // Generated on each call, so a repeated invocation is sent as a distinct request.
        val key = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient
            .post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
        val text = response.bodyAsText()
        // Evaluated ahead of the status check, so an empty error response is reported as a missing
        // payload, not by its code.
        if (text.isBlank()) {
            SeldaroLogger.e("RecommendationNetwork", "getForProduct: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("RecommendationNetwork", "getForProduct: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("RecommendationNetwork", "getForProduct: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding failures throw into the catch, and a JSON null body produces null.
        onResult(
            json.decodeFromString(
                GetRecommendationsResponse.serializer().nullable,
                text
            )
        )
    } catch (e: Throwable) {
        // Lets coroutine cancellation escape instead of reporting it as a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("RecommendationNetwork", "getForProduct failed: ${e.message}", e)
        onResult(null)
    }
}
