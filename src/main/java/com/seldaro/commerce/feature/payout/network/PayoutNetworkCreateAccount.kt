/*
 * Sends a JSON POST that creates a payout account and reports the outcome through a callback
 * rather than a return value. The endpoint comes from shared config, each call carries its own
 * idempotency header, and any failure except coroutine cancellation ends in onResult(null).
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountActionResponse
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
 * POST `<BASE_URL>/api/payout/account/` (key `CREATE_PAYOUT_ACCOUNT` for a
 * per-endpoint override). Creates a new payout account. A fresh
 * `Idempotency-Key` header is generated per attempt (see
 * [IdempotencyKey.fresh]).
 */
internal suspend fun PayoutNetwork.payoutNetworkCreateAccount(
    request: CreatePayoutAccountRequest,
    onResult: (PayoutAccountActionResponse?) -> Unit,
) {
    // Resolved outside the try, so an exception here reaches the caller and onResult is never
    // invoked.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payout/account/",
        "CREATE_PAYOUT_ACCOUNT",
    )
    try {
        // Created per call, so a caller's retry sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val responseBody = response.bodyAsText()
        // A blank body yields null whatever the HTTP status is.
        if (responseBody.isBlank()) {
            SeldaroLogger.e("PayoutNetwork", "createAccount: blank response")
            onResult(null); return
        }
        SeldaroLogger.d("PayoutNetwork", "createAccount: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PayoutNetwork", "createAccount: HTTP ${response.status.value}")
            onResult(null); return
        }
        // The nullable serializer turns a literal JSON null body into a null result; malformed
        // JSON throws into the Throwable branch below.
        val parsed = json.decodeFromString(PayoutAccountActionResponse.serializer().nullable, responseBody)
        onResult(parsed)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("PayoutNetwork", "createAccount failed: ${e.message}", e)
        onResult(null)
    }
}
