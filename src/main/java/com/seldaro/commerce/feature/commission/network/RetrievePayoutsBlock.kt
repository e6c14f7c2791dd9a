/*
 * Posts a payout-retrieval request as JSON to the commission endpoint and reports the outcome
 * through a callback instead of a return value. A failed HTTP status, a blank body, or any
 * non-cancellation error before delivery becomes onResult(null). A decoded body, which may itself
 * be null, is passed through.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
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

internal suspend fun CommissionNetwork.retrievePayoutsBlock(
    onResult: (RetrievePayoutsResponse?) -> Unit,
    request: RetrievePayoutsRequest
) {
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "RETRIEVE_PAYOUTS")
    // Set just before the success callback so that an exception thrown from inside onResult is
    // rethrown instead of being reported as a second, null result.
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "retrievePayouts: HTTP ${response.status.value}")
            onResult(null); return
        }
        if (body.isBlank()) {
            onResult(null); return
        }
        // The nullable serializer lets a literal JSON null body decode to null rather than fail;
        // malformed JSON throws and lands in the catch.
        val decoded = json.decodeFromString(RetrievePayoutsResponse.serializer().nullable, body)
        delivered = true
        onResult(decoded)
    } catch (throwable: Throwable) {
        if (delivered) throw throwable
        // Let cancellation propagate to the caller's scope.
        if (throwable is CancellationException) throw throwable
        SeldaroLogger.e("CommissionNetwork", "retrievePayouts failed", throwable)
        onResult(null)
    }
}
