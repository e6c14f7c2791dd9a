/*
 * Posts a review-creation request as JSON and reports the outcome through onResult with the
 * decoded response or null. Each call makes its own idempotency key; a blank body, a non-success
 * status or a thrown error all yield null, while coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.CreateProductReviewResponse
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
import kotlinx.serialization.builtins.nullable

internal suspend fun ProductReviewNetwork.createProductReview(
    request: CreateProductReviewRequest, onResult: (CreateProductReviewResponse?) -> Unit
) {
    // Set just before the callback, so an exception thrown by onResult is only logged and never
    // causes a second, null callback.
    var delivered = false
    try {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "CREATE_REVIEW")
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val text = response.bodyAsText()
        // Checked before the status, so a blank error response is logged as a missing payload, not
        // by HTTP code.
        if (text.isBlank()) {
            SeldaroLogger.e("ProductReviewNetwork", "create: null response or payload")
            onResult(null); return
        }
        SeldaroLogger.d("ProductReviewNetwork", "create: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("ProductReviewNetwork", "create: HTTP ${response.status.value}")
            onResult(null); return
        }
        // The nullable serializer turns a JSON null body into null; malformed JSON throws into the
        // catch below.
        json.decodeFromString(CreateProductReviewResponse.serializer().nullable, text).let { delivered = true; onResult(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("ProductReviewNetwork", "create failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
