/*
 * Deletes a payout account with a JSON POST, following the same flow as schedule creation but
 * decoding a PayoutAccountActionResponse. The result is delivered through onResult. Null means a
 * blank body, a non-2xx status, a thrown error, or a body that decodes to JSON null.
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

// Deletes a payout account; the request reuses the retrieve-account request shape.
internal class PayoutNetworkDeleteAccount(
    private val onResult: (PayoutAccountActionResponse?) -> Unit,
    private val network: PayoutNetwork,
    private val request: RetrievePayoutAccountRequest?
) {

    suspend operator fun invoke() {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/payout/account/", "DELETE_PAYOUT_ACCOUNT")

        try {
            // A fresh key is made on each invoke, so calling invoke again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val text = response.bodyAsText()
            // The blank check runs before the status check, so an error response with an empty
            // body is logged as blank rather than with its HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("PayoutNetwork", "deleteAccount: blank response")
                onResult(null)
                return
            }

            SeldaroLogger.d("PayoutNetwork", "deleteAccount: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PayoutNetwork", "deleteAccount: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal null body decode to null rather than throw.
            // Malformed JSON still throws and lands in the generic catch.
            val json = network.json.decodeFromString(
                PayoutAccountActionResponse.serializer().nullable,
                text
            )
            onResult(json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PayoutNetwork", "deleteAccount failed: ${e.message}", e)
            onResult(null)
        }
    }
}
