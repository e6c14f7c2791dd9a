package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.rating.network.RetrieveRatingRequest
import com.seldaro.core.feature.rating.network.RetrieveRatingResponse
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

/**
 * Posts [request] to the rating retrieve endpoint and hands the decoded response,
 * or null on a blank payload, an HTTP error or any failure, to [onResult].
 */
internal suspend fun RatingNetwork.runRetrieve(
    request: RetrieveRatingRequest?,
    onResult: (RetrieveRatingResponse?) -> Unit,
) {
    // Resolved outside the try: a failure here is not reported through onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "RETRIEVE_RATING")
    var delivered = false
    try {
        val idempotency = IdempotencyKey.fresh()
        val resp = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotency)
            setBody(request)
        }
        val payload = resp.bodyAsText()
        // The body is read before the status is checked, so a blank body gives null whatever the
        // status.
        if (payload.isBlank()) {
            SeldaroLogger.e("RatingNetwork", "retrieve: null response or payload")
            onResult(null)
        } else {
            SeldaroLogger.d("RatingNetwork", "retrieve: success")
            // A non-2xx body is dropped. A decode failure below reaches the catch and also gives
            // null.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("RatingNetwork", "retrieve: HTTP ${resp.status.value}")
                onResult(null)
            } else json.decodeFromString<RetrieveRatingResponse?>(payload).let { delivered = true; onResult(it) }
        }
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation stops the caller instead of ending as a null result.
        if (e is CancellationException) throw e
        // An exception thrown by onResult for a decoded response is rethrown, not reported again as
        // null.
        if (delivered) throw e
        SeldaroLogger.e("RatingNetwork", "retrieve failed: ${e.message}", e)
        onResult(null)
    }
}
