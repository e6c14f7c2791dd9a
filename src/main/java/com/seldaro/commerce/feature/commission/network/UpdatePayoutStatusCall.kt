/*
 * Posts an update-payout-status request as JSON to the commission REST API and passes the decoded
 * response, or null on a handled failure, to onResult. Error handling matches the earning-status
 * call: HTTP errors and exceptions are logged, blank bodies give null silently, and cancellation
 * propagates.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse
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
 * Execute the update-payout-status REST call.
 */
internal suspend fun updatePayoutStatusCall(
    network: CommissionNetwork,
    req: UpdatePayoutStatusRequest,
    onResult: (UpdatePayoutStatusResponse?) -> Unit
) {
    val endPoint = SeldaroConfig.shared()
        .getRestApiEndPointFor("/api/commission/", "UPDATE_PAYOUT_STATUS")

    var delivered = false
    try {
        // Generated per invocation, so two separate calls with the same request carry different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse: HttpResponse = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(req)
        }
        val responseText = httpResponse.bodyAsText()

        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e(
                "CommissionNetwork",
                "updatePayoutStatus: HTTP ${httpResponse.status.value}"
            )
            onResult(null)
            return
        }
        // A successful status with an empty or whitespace-only body yields null without logging
        // and skips the decoder.
        if (responseText.isBlank()) {
            onResult(null)
            return
        }
        val decoded = network.json.decodeFromString<UpdatePayoutStatusResponse?>(responseText)
        delivered = true
        onResult(decoded)
    } catch (e: CancellationException) {
        // On the JVM, coroutine cancellation uses java.util.concurrent.CancellationException, so
        // rethrowing it keeps the Throwable catch below from swallowing cancellation.
        throw e
    } catch (error: Throwable) {
        if (delivered) throw error
        SeldaroLogger.e("CommissionNetwork", "updatePayoutStatus failed", error)
        onResult(null)
    }
}
