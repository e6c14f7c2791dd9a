/*
 * Sends a review moderation request as a JSON POST, with a new idempotency key on every call, and
 * hands the decoded response to onResult. Any failure path delivers null, whether it is an empty
 * body, a non-2xx status, unparsable JSON or a thrown exception. Cancellation is rethrown rather
 * than reported, so callers see either a result or a cancelled coroutine.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/** Posts the moderation request and reports the decoded response, or null on any failure. */
internal suspend fun ProductReviewNetwork.runModerate(
    request: ModerateProductReviewRequest,
    onResult: (ModerateProductReviewResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/review/", "MODERATE_REVIEW",
    )
    // Guards the catch block: once the decoded response has been handed to onResult, a later
    // exception from that callback is only logged.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // A blank body fails before the status is looked at, so even a 2xx reply with no payload
        // yields null.
        if (body.isBlank()) {
            SeldaroLogger.e("ProductReviewNetwork", "moderate: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("ProductReviewNetwork", "moderate: success")
        if (response.status.isSuccess()) {
            // Decoding with the nullable serializer turns a JSON null into a null result, and a
            // parse error jumps to the catch, which reports null.
            json.decodeFromString(ModerateProductReviewResponse.serializer().nullable, body).let { delivered = true; onResult(it) }
        } else {
            SeldaroLogger.e("ProductReviewNetwork", "moderate: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: Throwable) {
        // Lets coroutine cancellation propagate unchanged instead of logging it and reporting a
        // null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ProductReviewNetwork", "moderate failed: ${e.message}", e)
        if (!delivered) onResult(null)
    }
}
