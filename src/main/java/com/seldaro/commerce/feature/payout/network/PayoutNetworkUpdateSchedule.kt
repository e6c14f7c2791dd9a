/*
 * Posts a payout schedule update as JSON with an Idempotency-Key header and passes the decoded
 * reply to onResult. The endpoint is looked up from the shared config before the request. The
 * reply text must be non-blank and carry a success status before it is decoded. Every caught
 * failure except cancellation is logged and delivered as onResult(null).
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutScheduleActionResponse
import com.seldaro.core.feature.payout.network.UpdatePayoutScheduleRequest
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

internal suspend fun PayoutNetwork.updateSchedule(
    request: UpdatePayoutScheduleRequest,
    onResult: (PayoutScheduleActionResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/schedule/",
        "UPDATE_PAYOUT_SCHEDULE",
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

        // The blank check comes before the status check, so an empty 404 reply is logged as a
        // blank response and its status code is never logged.
        if (raw.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "updateSchedule: blank response")
            onResult(null)
            return
        }
        SeldaroLogger.d("PayoutNetwork", "updateSchedule: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "updateSchedule: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The target type is nullable, so a literal JSON null body delivers null as well, while
        // malformed JSON throws and is handled by the catch below.
        onResult(json.decodeFromString<PayoutScheduleActionResponse?>(raw))
    } catch (error: Throwable) {
        // Cancellation is rethrown so that it is not logged or reported through onResult.
        if (error is CancellationException) throw error
        SeldaroLogger.e("PayoutNetwork", "updateSchedule failed: ${error.message}", error)
        onResult(null)
    }
}
