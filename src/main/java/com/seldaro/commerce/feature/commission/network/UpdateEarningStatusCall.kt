/*
 * Sends an update-earning-status request as a JSON POST to a configured commission endpoint and
 * reports the outcome through onResult instead of a return value. A non-success status, a blank
 * body or any failure before a decoded response is handed over is reported as null, while
 * coroutine cancellation is rethrown.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusResponse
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


/**
 * Execute the update-earning-status REST call.
 */
internal suspend fun updateEarningStatusCall(
    network: CommissionNetwork,
    req: UpdateEarningStatusRequest,
    onResult: (UpdateEarningStatusResponse?) -> Unit
) {
    // Resolved outside the try block, so a failure while looking up the endpoint propagates to the
    // caller rather than becoming onResult(null).
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "UPDATE_EARNING_STATUS")

    // Set only after decoding succeeds, so an exception thrown by onResult itself is rethrown
    // below instead of triggering a second callback with null.
    var delivered = false
    try {
        // A fresh idempotency key is sent with this POST.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse: HttpResponse = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
            setBody(req)
        }
        val responseText = httpResponse.bodyAsText()

        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e(
                "CommissionNetwork",
                "updateEarningStatus: HTTP ${httpResponse.status.value}"
            )
            onResult(null)
            return
        }
        if (responseText.isBlank()) {
            onResult(null)
            return
        }
        // The nullable target type lets a body of literally null decode to null; malformed text
        // throws and lands in the generic catch with delivered still false.
        val decoded = network.json.decodeFromString<UpdateEarningStatusResponse?>(responseText)
        delivered = true
        onResult(decoded)
    } catch (e: CancellationException) {
        throw e
    } catch (error: Throwable) {
        if (delivered) throw error
        SeldaroLogger.e("CommissionNetwork", "updateEarningStatus failed", error)
        onResult(null)
    }
}

private const val HEADER_IDEMPOTENCY_KEY = "Idempotency-Key"
