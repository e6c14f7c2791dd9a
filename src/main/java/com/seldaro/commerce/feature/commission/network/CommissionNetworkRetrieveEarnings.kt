/*
 * Posts a commission-earnings query as JSON and passes the decoded answer to onResult instead of
 * returning it. The endpoint lookup sits before the try block, so an error there propagates to the
 * caller without any callback. Non-2xx statuses, blank bodies and caught failures reach onResult
 * as null.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

/**
 * Implementation of [CommissionNetwork.retrieveEarnings] via the shared
 * `com.seldaro.core.network.rest.seldaroClient`.
 */
internal suspend fun CommissionNetwork.performRetrieveEarnings(
    request: RetrieveCommissionEarningsRequest,
    onResult: (response: RetrieveCommissionEarningsResponse?) -> Unit,
) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/commission/",
        "RETRIEVE_COMMISSION_EARNINGS",
    )
    var delivered = false
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            url(endPoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        // The body is read before the status check, though on failure only the status code is
        // logged.
        val body = response.bodyAsText()
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CommissionNetwork", "retrieveEarnings: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        if (body.isBlank()) { onResult(null); return }
        // Decoding into a nullable type means a body of literal JSON null yields null, while
        // malformed JSON throws and is reported as null by the catch below.
        val decoded = json.decodeFromString<RetrieveCommissionEarningsResponse?>(body)
        delivered = true
        onResult(decoded)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        if (delivered) throw e
        SeldaroLogger.e("CommissionNetwork", "retrieveEarnings failed", e)
        onResult(null)
    }
}
