/*
 * Posts the schedule request as JSON with an idempotency header to the payout schedule endpoint
 * and reports a decoded PayoutScheduleActionResponse or null through onResult. Blank bodies,
 * non-success statuses and non-cancellation errors all yield null.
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

/** POST /api/payout/schedule/ — deletes a payout schedule. */
internal suspend fun PayoutNetwork.deleteSchedule(
    request: RetrievePayoutScheduleRequest?,
    onResult: (PayoutScheduleActionResponse?) -> Unit,
) {
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/payout/schedule/",
            "DELETE_PAYOUT_SCHEDULE",
        )
        // A key is requested on each invocation before the request is built.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseText: String = response.bodyAsText()
        // Checked before the status, so a blank body on an error status is reported only as blank.
        if (responseText.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "deleteSchedule: blank response")
            return onResult(null)
        }
        SeldaroLogger.d("PayoutNetwork", "deleteSchedule: success")
        when {
            // A body of JSON null decodes to null through the nullable serializer; text that does
            // not match the response shape throws and ends in the catch block.
            response.status.isSuccess() -> onResult(json.decodeFromString(PayoutScheduleActionResponse.serializer().nullable, responseText))
            else -> {
                SeldaroLogger.e("PayoutNetwork", "deleteSchedule: HTTP ${response.status.value}")
                onResult(null)
            }
        }
    } catch (e: Throwable) {
        // Cancellation is rethrown so the calling coroutine stops rather than receiving null.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PayoutNetwork", "deleteSchedule failed: ${e.message}", e)
        onResult(null)
    }
}
