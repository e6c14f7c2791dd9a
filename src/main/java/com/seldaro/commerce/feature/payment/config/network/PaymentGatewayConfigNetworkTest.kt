/*
 * Sends a gateway-config test request for an id and business id as JSON, and passes the decoded
 * response, or null, to onResult. onResult runs once per call: on a blank body, a non-success
 * status, a thrown error, or after decoding.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
import com.seldaro.core.feature.payment.config.network.TestPaymentGatewayRequest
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

internal suspend fun PaymentGatewayConfigNetwork.test(
    id: String,
    businessId: String,
    onResult: (PaymentGatewayConfigResponse?) -> Unit
) {
    try {
        val request = TestPaymentGatewayRequest(id, businessId)
        // Each call gets a new key, so repeated calls are separate requests to the server.
        val idempotencyKey = IdempotencyKey.fresh()
        val response = seldaroClient.post(url("TEST")) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(json.encodeToString(TestPaymentGatewayRequest.serializer(), request))
        }
        val body = response.bodyAsText()
        // A blank body yields null even when the status is a success, because this check runs
        // before the status check.
        if (body.isBlank()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "test: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("PaymentGatewayConfigNetwork", "test: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "test: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding into a nullable type lets a JSON null body give null. Malformed JSON throws and
        // is handled below.
        onResult(json.decodeFromString<PaymentGatewayConfigResponse?>(body))
    } catch (e: Throwable) {
        // Cancellation is rethrown so the coroutine stops instead of the call being reported as a
        // failed test.
        if (e is CancellationException) throw e
        SeldaroLogger.e("PaymentGatewayConfigNetwork", "test failed: ${e.message}", e)
        onResult(null)
    }
}
