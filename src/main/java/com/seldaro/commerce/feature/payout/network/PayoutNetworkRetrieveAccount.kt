/*
 * Posts a payout-account retrieval request to the endpoint resolved from shared config and reports
 * the outcome through onResult instead of a return value. The URL is resolved before the try, so
 * an error there reaches the caller rather than the callback. After that, a thrown error, a blank
 * body and a non-success status each end in onResult(null); only a non-blank success body is
 * decoded.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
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
 * Retrieve a payout account.
 *
 * A fresh `Idempotency-Key` is generated for each call.
 *
 * @param request Request body, sent as JSON; an empty body is sent when null.
 * @param onResult Called with the response, or null if the request failed.
 */
@Suppress("Unused")
internal suspend fun PayoutNetwork.retrieveAccount(
    request: RetrievePayoutAccountRequest? = null,
    onResult: (PayoutAccountActionResponse?) -> Unit
) {
    val endpointKey = "RETRIEVE_PAYOUT_ACCOUNT"
    val path = "/api/payout/account/"
    val url = SeldaroConfig.shared()
        .getRestApiEndPointFor(path, endpointKey)
    try {
        val idemKey = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idemKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // This check runs before the status check, so an empty error response is logged as blank,
        // without its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveAccount: blank response")
            onResult(null)
            return
        }
        SeldaroLogger.d("PayoutNetwork", "retrieveAccount: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "retrieveAccount: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a literal JSON null body decode to null, which the callback
        // cannot tell apart from a failure.
        val decoded = json.decodeFromString(
            PayoutAccountActionResponse.serializer().nullable,
            body
        )
        onResult(decoded)
    } catch (e: Throwable) {
        // Cancellation is rethrown so that cancelling the calling coroutine propagates instead of
        // becoming a null result.
        if (e is CancellationException) throw e

        SeldaroLogger.e("PayoutNetwork", "retrieveAccount failed: ${e.message}", e)
        onResult(null)
    }
}
