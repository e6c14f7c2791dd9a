/*
 * Sends a JSON POST with an idempotency header to the payout batch endpoint and passes onResult
 * either a decoded PayoutBatchActionResponse or null. A blank body, a non-success status and any
 * error other than cancellation all end in null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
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

/** POST /api/payout/batch/ — deletes a payout batch. */
internal suspend fun PayoutNetwork.deleteBatch(
    request: RetrievePayoutBatchRequest?,
    onResult: (PayoutBatchActionResponse?) -> Unit,
) {
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/payout/batch/",
            "DELETE_PAYOUT_BATCH",
        )
        // The key is obtained once per invocation and sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseText: String = response.bodyAsText()
        // The blank check runs before the status check, so an empty error body is logged as blank
        // rather than by its status code.
        if (responseText.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "deleteBatch: blank response")
            return onResult(null)
        }
        SeldaroLogger.d("PayoutNetwork", "deleteBatch: success")
        when {
            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing; malformed text throws and is handled by the catch block.
            response.status.isSuccess() -> onResult(json.decodeFromString(PayoutBatchActionResponse.serializer().nullable, responseText))
            else -> {
                SeldaroLogger.e("PayoutNetwork", "deleteBatch: HTTP ${response.status.value}")
                onResult(null)
            }
        }
    } catch (e: Throwable) {
        // Rethrowing lets coroutine cancellation propagate instead of being turned into a null
        // result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PayoutNetwork", "deleteBatch failed: ${e.message}", e)
        onResult(null)
    }
}
