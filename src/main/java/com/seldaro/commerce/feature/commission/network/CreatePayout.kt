/*
 * Sends a payout request as JSON with an idempotency header and hands the decoded payout response,
 * or null, to the callback. The flow matches the earning call: endpoint lookup, POST, status
 * check, optional decode, and a catch that turns failures into null.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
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

/**
 * Request a payout. Idempotency-Key sent per request, same as [createEarning].
 */
suspend fun CommissionNetwork.performCreatePayout(
    request: CreatePayoutRequest,
    onResult: (CreatePayoutResponse?) -> Unit,
) {
    val path = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "CREATE_PAYOUT")
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(path)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Any status outside 2xx logs only the numeric code and yields null, and the body read
        // above is discarded.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "createPayout: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank success body gives null without decoding, while a malformed one throws and ends
        // in the catch with a null result.
        val decoded = if (body.isBlank()) null else json.decodeFromString<CreatePayoutResponse?>(body)
        delivered = true
        onResult(decoded)
    } catch (cause: Throwable) {
        if (delivered) throw cause
        // Cancellation is rethrown so the coroutine stops instead of reporting a null payout.
        if (cause is CancellationException) throw cause
        SeldaroLogger.e("CommissionNetwork", "createPayout failed", cause)
        onResult(null)
    }
}
