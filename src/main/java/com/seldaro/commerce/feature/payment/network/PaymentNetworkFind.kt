/*
 * Posts a payment lookup as JSON to a configured endpoint and passes the decoded reply to onResult
 * instead of returning it. A blank body, a non-2xx status, a decode error or a thrown exception
 * all become null, so callers cannot tell these cases apart except through the log.
 */
package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payment.network.FindPaymentResponse
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.builtins.nullable

private const val TAG = "PaymentNetwork"

internal suspend fun PaymentNetwork.findPayment(
    request: RetrievePaymentRequest,
    onResult: (FindPaymentResponse?) -> Unit,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payment/",
        "FIND_PAYMENT",
    )

    try {
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val body: String = response.bodyAsText()
        // This runs before the status check, so an error response with an empty body is logged as
        // a missing payload rather than with its HTTP code.
        if (body.isBlank()) {
            SeldaroLogger.e(TAG, "find: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d(TAG, "find: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "find: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer lets a body holding the JSON literal null decode to a null
        // result instead of throwing.
        val resp = json.decodeFromString(FindPaymentResponse.serializer().nullable, body)
        onResult(resp)
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation keeps propagating instead of being reported as a
        // failed lookup.
        throw cancellation
    } catch (throwable: Throwable) {
        SeldaroLogger.e(TAG, "find failed: ${throwable.message}", throwable)
        onResult(null)
    }
}
