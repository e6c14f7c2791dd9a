/*
 * Posts a payout-batch retrieval request to the config-resolved endpoint and delivers either the
 * decoded response or null to onResult. URL resolution happens outside the try, so its errors go
 * to the caller. Transport errors, a blank body and non-2xx statuses are each logged and then
 * reported to the callback as null. Only a non-blank success body is decoded.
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

/**
 * Retrieve a payout batch.
 *
 * A fresh `Idempotency-Key` is generated for each call.
 *
 * @param request Request body, sent as JSON; an empty body is sent when null.
 * @param onResult Called with the response, or null if the request failed.
 */
@Suppress("Unused")
internal suspend fun PayoutNetwork.retrieveBatch(
    request: RetrievePayoutBatchRequest? = null,
    onResult: (PayoutBatchActionResponse?) -> Unit
) {
    val endpointKey = "RETRIEVE_PAYOUT_BATCH"
    val path = "/api/payout/batch/"
    val url = SeldaroConfig.shared()
        .getRestApiEndPointFor(path, endpointKey)
    try {
        // The key is made inside the try on each invocation, so a repeated call carries a
        // different key.
        val idemKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idemKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Blank is tested before status, so an empty error response is logged as blank and its
        // status code is not.
        if (body.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveBatch: blank response")
            onResult(null)
            return
        }
        SeldaroLogger.d("PayoutNetwork", "retrieveBatch: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveBatch: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A body of JSON null decodes to null here, so the callback cannot tell it apart from a
        // failure.
        val decoded = json.decodeFromString(
            PayoutBatchActionResponse.serializer().nullable,
            body
        )
        onResult(decoded)
    } catch (e: Throwable) {
        // Rethrown so that a cancelled coroutine stops instead of reporting null.
        if (e is CancellationException) throw e

        SeldaroLogger.e("PayoutNetwork", "retrieveBatch failed: ${e.message}", e)
        onResult(null)
    }
}
