/*
 * Sends a loyalty points redemption as a JSON POST to the loyalty redeem endpoint and passes the
 * decoded transaction, or null, to onResult. A blank body, a non-2xx status or a caught error each
 * report null, while coroutine cancellation is rethrown. The delivered flag ties the success
 * branch to the catch block, so an error thrown after a good decode is rethrown rather than
 * reported as a failed request.
 */
package com.seldaro.commerce.feature.loyalty.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.loyalty.network.LoyaltyTransactionResponse
import com.seldaro.core.feature.loyalty.network.RedeemPointsRequest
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

/** Loyalty redeem points call. */
internal suspend fun LoyaltyCommerceNetwork.performRedeemPoints(
    request: RedeemPointsRequest?,
    onResult: (LoyaltyTransactionResponse?) -> Unit
) {
    val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/loyalty", "/redeem")
    // This becomes true only after decoding succeeds, which lets the catch block tell a callback
    // failure apart from a request failure.
    var delivered = false
    try {
        // A new key is made on each invocation, so a caller that repeats this function sends a
        // different key each time.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(path) { contentType(ContentType.Application.Json); header("Idempotency-Key", idempotencyKey); setBody(request) }
        val responseData = response.bodyAsText()
        if (responseData.isBlank()) {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "redeemPoints: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d("LoyaltyCommerceNetwork", "redeemPoints: success")
        if (response.status.isSuccess()) {
            onResult(json.decodeFromString<LoyaltyTransactionResponse?>(responseData).also { delivered = true })
        } else {
            SeldaroLogger.e("LoyaltyCommerceNetwork", "redeemPoints: HTTP ${response.status.value}")
            onResult(null)
        }
    } catch (e: Throwable) {
        if (e is CancellationException || delivered) throw e
        SeldaroLogger.e("LoyaltyCommerceNetwork", "redeemPoints failed: ${e.message}", e)
        onResult(null)
    }
}
