/*
 * Posts a payout batch creation request as JSON and hands the decoded reply, or null, to a
 * callback. Control runs from endpoint lookup through the request to a blank-body check, a status
 * check and decoding, and every early exit except cancellation reports null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.CreatePayoutBatchRequest
import com.seldaro.core.feature.payout.network.PayoutBatchActionResponse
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

/**
 * POST `<BASE_URL>/api/payout/batch/` (key `CREATE_PAYOUT_BATCH` for a
 * per-endpoint override). Creates a new payout batch. A fresh
 * `Idempotency-Key` header is generated per attempt (see
 * [IdempotencyKey.fresh]).
 */
internal suspend fun PayoutNetwork.payoutNetworkCreateBatch(
    request: CreatePayoutBatchRequest,
    onResult: (PayoutBatchActionResponse?) -> Unit,
) {
    // Lookup happens before the try, so a config failure propagates without calling onResult.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/batch/",
        "CREATE_PAYOUT_BATCH",
    )
    try {
        // A new key per invocation: calling again after a failure does not reuse the earlier key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseBody = response.bodyAsText()
        // Checked before the status, so an empty error response is logged as blank rather than by
        // HTTP code.
        if (responseBody.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "createBatch: blank response")
            onResult(null); return
        }
        SeldaroLogger.d("PayoutNetwork", "createBatch: success")
        // Any non-2xx status gives null even when the body holds JSON.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "createBatch: HTTP ${response.status.value}")
            onResult(null); return
        }
        // A JSON null body decodes to null here, and a body that does not match the response type
        // throws.
        val parsed = json.decodeFromString(PayoutBatchActionResponse.serializer().nullable, responseBody)
        onResult(parsed)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Network, serialization and other errors are all logged and collapsed into a single null
        // callback.
        SeldaroLogger.e("PayoutNetwork", "createBatch failed: ${e.message}", e)
        onResult(null)
    }
}
