/*
 * Posts a commission-earning request as JSON with an idempotency header and passes the decoded
 * response, or null, to the callback. The steps run in order: endpoint lookup, POST, status check,
 * then an optional decode. Failures are logged and reported as null, except cancellation and
 * errors thrown by the callback itself.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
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
 * Record a commission earning.
 *
 * A fresh `Idempotency-Key` is generated and sent with every call.
 */
suspend fun CommissionNetwork.performCreateEarning(
    request: CreateCommissionEarningRequest,
    onResult: (CreateCommissionEarningResponse?) -> Unit,
) {
    // This lookup runs outside the try, so an exception here reaches the caller and onResult is
    // never called.
    val path = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "CREATE_COMMISSION_EARNING")
    // This is set just before the success callback, so a throw from inside onResult is rethrown
    // instead of triggering a second, null, callback.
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
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "createEarning: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A blank success body, such as an empty 200, gives null instead of a decoding error.
        val decoded = if (body.isBlank()) null else json.decodeFromString<CreateCommissionEarningResponse?>(body)
        delivered = true
        onResult(decoded)
    } catch (cause: Throwable) {
        if (delivered) throw cause
        if (cause is CancellationException) throw cause
        SeldaroLogger.e("CommissionNetwork", "createEarning failed", cause)
        onResult(null)
    }
}
