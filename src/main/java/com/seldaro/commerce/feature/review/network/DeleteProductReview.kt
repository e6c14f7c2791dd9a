/*
 * Sends a review-deletion request as a JSON POST and hands onResult the decoded response, or null
 * when the body is blank, the status is not a success or an error is thrown. A new idempotency key
 * is generated on every call, and cancellation is rethrown rather than reported.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.DeleteProductReviewRequest
import com.seldaro.core.feature.review.network.DeleteProductReviewResponse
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

internal suspend fun ProductReviewNetwork.deleteProductReview(
    request: DeleteProductReviewRequest, onResult: (DeleteProductReviewResponse?) -> Unit
) {
    // Marks that onResult has been reached, so a failure raised from the callback itself does not
    // lead to a second call with null.
    var delivered = false
    try {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "DELETE_REVIEW")
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val text = response.bodyAsText()
        if (text.isBlank()) {
            SeldaroLogger.e("ProductReviewNetwork", "delete: null response or payload")
            onResult(null); return
        }
        SeldaroLogger.d("ProductReviewNetwork", "delete: success")
        // For example, a 404 with a non-blank body stops here with null and is never decoded.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("ProductReviewNetwork", "delete: HTTP ${response.status.value}")
            onResult(null); return
        }
        // A body of JSON null decodes to null through the nullable serializer.
        json.decodeFromString(DeleteProductReviewResponse.serializer().nullable, text).let { delivered = true; onResult(it) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("ProductReviewNetwork", "delete failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
