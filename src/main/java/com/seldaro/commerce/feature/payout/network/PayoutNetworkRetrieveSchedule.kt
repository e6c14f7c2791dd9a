/*
 * Sends a payout-schedule retrieval request as a JSON POST and reports the outcome through the
 * callback, not a return value. It passes the decoded response on success, and null for a blank
 * body, a non-success status or any non-cancellation exception.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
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

/** {POST} — body [RetrievePayoutScheduleRequest]. */
internal suspend fun PayoutNetwork.retrieveSchedule(
    request: RetrievePayoutScheduleRequest,
    onResult: (PayoutScheduleActionResponse?) -> Unit,
) {
    // Resolved outside the try, so a failure here reaches the caller instead of becoming
    // onResult(null).
    val endpoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/payout/schedule/", "RETRIEVE_PAYOUT_SCHEDULE")
    try {
        // A new key is generated on every invocation, so calling this again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Checked before the status, so a blank error response is logged as blank rather than by
        // its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveSchedule: blank response")
            onResult(null); return
        }
        SeldaroLogger.d("PayoutNetwork", "retrieveSchedule: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveSchedule: HTTP ${response.status.value.toString()}")
            onResult(null); return
        }
        // The nullable serializer lets a literal null body decode to null; malformed JSON throws
        // into the catch below.
        onResult(json.decodeFromString(PayoutScheduleActionResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        if (e is CancellationException) throw e   // never swallow coroutine cancellation
        SeldaroLogger.e("PayoutNetwork", "retrieveSchedule failed: ${e.message}", e)
        onResult(null)
    }
}
