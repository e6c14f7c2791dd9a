/*
 * Sends a payout batch update as a JSON POST and reports the outcome through the onResult callback
 * instead of a return value. The body is read as text first, then checked for blankness, then for
 * HTTP status, and is decoded only if both checks pass. A blank body, a non-success status or any
 * caught error all end in onResult(null).
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.UpdatePayoutBatchRequest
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

internal suspend fun PayoutNetwork.updateBatch(
    request: UpdatePayoutBatchRequest,
    onResult: (PayoutBatchActionResponse?) -> Unit,
) {
    // Resolved outside the try block, so an error thrown here reaches the caller instead of
    // turning into onResult(null).
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/batch/",
        "UPDATE_PAYOUT_BATCH",
    )
    try {
        val key = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val raw = response.bodyAsText()

        // Checked before the status, so a 500 reply with an empty body is logged as a blank
        // response, not as HTTP 500.
        if (raw.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "updateBatch: blank response")
            onResult(null)
            return
        }
        SeldaroLogger.d("PayoutNetwork", "updateBatch: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "updateBatch: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        onResult(json.decodeFromString<PayoutBatchActionResponse?>(raw))
    } catch (error: Throwable) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as a null
        // result.
        if (error is CancellationException) throw error
        SeldaroLogger.e("PayoutNetwork", "updateBatch failed: ${error.message}", error)
        onResult(null)
    }
}
