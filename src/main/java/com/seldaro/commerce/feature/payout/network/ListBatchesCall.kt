/*
 * Posts a payout-batch query as JSON and passes the decoded list, or null, to onResult. The
 * endpoint is resolved before the try. The request is sent with a fresh Idempotency-Key, and its
 * body text is checked for blankness, then for a non-2xx status, and only then decoded.
 * Cancellation propagates to the caller, and any other throwable is logged and reported as null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutBatchListResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutBatchRequest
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

/** Lists payout batches. Idempotency-Key auto-generated. */
internal class ListBatchesCall(
    private val onResult: (PayoutBatchListResponse?) -> Unit,
    private val network: PayoutNetwork,
    private val request: RetrievePayoutBatchRequest
) {
    suspend operator fun invoke() {
        // Any exception from resolving the endpoint escapes to the caller without a callback.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/payout/batch/",
            "RETRIEVE_PAYOUT_BATCH"
        )
        try {
            // The key is regenerated on every invoke rather than reused across calls.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            if (bodyString.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "listBatches: blank response"); onResult(null); return
            }
            SeldaroLogger.d("PayoutNetwork", "listBatches: success")
            // A non-2xx status with a non-blank body, for example 500 with an error message, is
            // reported as null without decoding.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "listBatches: HTTP ${response.status.value}"); onResult(null); return
            }
            // A literal JSON null body decodes to null, and malformed JSON is caught below.
            onResult(network.json.decodeFromString<PayoutBatchListResponse?>(bodyString))
        } catch (e: CancellationException) {
            // Rethrown so a cancelled coroutine stops instead of receiving a null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PayoutNetwork", "listBatches failed: ${e.message}", e); onResult(null)
        }
    }
}
