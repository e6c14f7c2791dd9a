/*
 * Sends a helpful vote for a review as a JSON POST to the review REST endpoint and reports the
 * decoded response through a callback instead of a return value. Any failure is passed to the
 * callback as null.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.VoteHelpfulRequest
import com.seldaro.core.feature.review.network.VoteHelpfulResponse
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

internal suspend fun ProductReviewNetwork.voteHelpful(request: VoteHelpfulRequest, onResult: (VoteHelpfulResponse?) -> Unit) {
    val urlString = SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "VOTE_HELPFUL")
    // This flag stops onResult from being called twice. If onResult throws after a successful
    // decode, the catch block logs the error but does not report null a second time.
    var delivered = false
    try {
        // A new key is created on each call and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(urlString)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = response.bodyAsText()
        // The blank-body check runs before the status check. An error status with an empty body is
        // therefore logged as a null payload, not as its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e("ProductReviewNetwork", "voteHelpful: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("ProductReviewNetwork", "voteHelpful: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("ProductReviewNetwork", "voteHelpful: HTTP " + response.status.value)
            onResult(null)
            return
        }
        // The body is decoded as a nullable type, so a JSON null body reaches onResult as null. A
        // decode exception goes to the catch block.
        this.json.decodeFromString<VoteHelpfulResponse?>(payload).let { delivered = true; onResult(it) }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of being reported as a null
        // result.
        if (e is CancellationException) {
            throw e
        }
        SeldaroLogger.e("ProductReviewNetwork", "voteHelpful failed: " + e.message, e)
        if (!delivered) onResult(null)
    }
}
