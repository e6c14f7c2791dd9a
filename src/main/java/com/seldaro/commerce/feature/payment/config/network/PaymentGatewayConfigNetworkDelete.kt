/*
 * Deletes one payment gateway config, named by id and business id, and reports the outcome through
 * a callback rather than a return value. The request is serialized with the receiver's json and
 * POSTed to the address that url builds from a route string. The reply is checked for a blank
 * body, then for a non-2xx status, and only then decoded. Every failure, including a thrown
 * exception other than cancellation, ends in onResult(null).
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.feature.payment.config.network.DeletePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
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

import kotlinx.serialization.builtins.nullable

/**
 * Posts a delete request for a payment gateway config and passes the decoded
 * response to [onResult], or null when the call fails or returns no payload.
 */

internal suspend fun PaymentGatewayConfigNetwork.delete(
    id: String,
    businessId: String,
    onResult: (PaymentGatewayConfigResponse?) -> Unit
) {
    try {
        val req = DeletePaymentGatewayConfigRequest(
            id = id,
            businessId = businessId
        )
        
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        
        val route = "DELETE"
        val requestUrl = url(route)

        // The operation is chosen by the route passed to url, not by the HTTP verb, so deletion
        // still travels as a POST.
        val response = client.post(requestUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeletePaymentGatewayConfigRequest.serializer(), req))
            }

        val body = response.bodyAsText()
        // The blank-body check runs before the status check, so an error reply with an empty body
        // is logged as a missing payload rather than by its HTTP code.
        if (body.isNullOrBlank()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "delete: null response or payload")
            onResult(null)
            return
        }
        
        SeldaroLogger.d("PaymentGatewayConfigNetwork", "delete: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("PaymentGatewayConfigNetwork", "delete: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // The nullable serializer lets a body of literal JSON null decode to null instead of
        // throwing, while malformed JSON throws and is caught below.
        onResult(json.decodeFromString(PaymentGatewayConfigResponse.serializer().nullable, body))
    } catch (e: Throwable) {
        // Rethrown so that coroutine cancellation keeps propagating instead of being reported as a
        // failed delete.
        if (e is kotlin.coroutines.cancellation.CancellationException) throw e
        SeldaroLogger.e("PaymentGatewayConfigNetwork", "delete failed: ${e.message}", e)
        onResult(null)
    }
}
