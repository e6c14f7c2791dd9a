/*
 * Posts a payout-account query as JSON and reports the decoded list, or null, through onResult.
 * The endpoint is resolved first. The request then goes out through the shared client with a newly
 * generated Idempotency-Key. The body is read as text before the status is checked. Cancellation
 * is rethrown, and every other failure is logged and reported as null.
 */
package com.seldaro.commerce.feature.payout.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payout.network.PayoutAccountListResponse
import com.seldaro.core.feature.payout.network.RetrievePayoutAccountRequest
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

/** Lists payout accounts. Idempotency-Key auto-generated. */
internal class ListAccountsCall(
    private val onResult: (PayoutAccountListResponse?) -> Unit,
    private val network: PayoutNetwork,
    private val request: RetrievePayoutAccountRequest
) {
    suspend operator fun invoke() {
        // This runs outside the try, so an exception here reaches the caller and onResult is not
        // called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/payout/account/",
            "RETRIEVE_PAYOUT_ACCOUNT"
        )
        try {
            // A new key is made on each invoke, so calling again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            // A whitespace-only body such as "  " gives null before the status is looked at.
            if (bodyString.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "listAccounts: blank response"); onResult(null); return
            }
            SeldaroLogger.d("PayoutNetwork", "listAccounts: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "listAccounts: HTTP ${response.status.value}"); onResult(null); return
            }
            // Decoding to a nullable type lets a JSON null body produce null, while malformed JSON
            // throws into the catch below.
            onResult(network.json.decodeFromString<PayoutAccountListResponse?>(bodyString))
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // null result.
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PayoutNetwork", "listAccounts failed: ${e.message}", e); onResult(null)
        }
    }
}
