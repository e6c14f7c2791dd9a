package com.seldaro.commerce.feature.rating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.rating.network.GetRatingSummaryRequest
import com.seldaro.core.feature.rating.network.GetRatingSummaryResponse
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
 * Posts [request] to the rating summary endpoint and hands the decoded response,
 * or null on a blank payload, an HTTP error or any failure, to [onResult].
 */
internal suspend fun RatingNetwork.runGetSummary(
    request: GetRatingSummaryRequest?,
    onResult: (GetRatingSummaryResponse?) -> Unit,
) {
    // Resolved outside the try: a failure here is not reported through onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/rating/", "GET_RATING_SUMMARY")
    var reported = false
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
            SeldaroLogger.e("RatingNetwork", "getSummary: null response or payload")
            onResult(null)
        } else {
            SeldaroLogger.d("RatingNetwork", "getSummary: success")
            // A non-2xx body is dropped. A decode failure below reaches the catch and also gives
            // null.
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("RatingNetwork", "getSummary: HTTP ${resp.status.value}")
                onResult(null)
            } else {
                val decoded = json.decodeFromString<GetRatingSummaryResponse?>(payload)
                reported = true
                onResult(decoded)
            }
        }
    } catch (e: Throwable) {
        // Rethrown so coroutine cancellation stops the caller instead of ending as a null result.
        if (e is CancellationException || reported) throw e
        // An exception thrown by onResult after a decoded response is rethrown; on the null paths
        // onResult can still run a second time with null.
        SeldaroLogger.e("RatingNetwork", "getSummary failed: ${e.message}", e)
        onResult(null)
    }
}
