/*
 * Sends a retrieve-payment request as a JSON POST and passes the decoded RetrievePaymentResponse,
 * or null, to onResult. It follows the same steps as findPayment and differs only in the endpoint
 * key and the response type.
 */
package com.seldaro.commerce.feature.payment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.payment.network.RetrievePaymentRequest
import com.seldaro.core.feature.payment.network.RetrievePaymentResponse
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

internal suspend fun PaymentNetwork.retrievePayment(
    request: RetrievePaymentRequest,
    onResult: (RetrievePaymentResponse?) -> Unit,
) {
    // The endpoint is resolved from the shared config before the try block, so an exception thrown
    // here is not caught and reaches the caller instead of becoming a null result.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/payment/",
        "RETRIEVE_PAYMENT",
    )

    try {
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        val body: String = response.bodyAsText()
        if (body.isBlank()) {
            SeldaroLogger.e(TAG, "retrieve: null response or payload")
            onResult(null)
            return
        }
        SeldaroLogger.d(TAG, "retrieve: success")
        // A non-blank body with a non-2xx status, such as a 404 carrying error JSON, yields null
        // without being decoded.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        val resp =
            json.decodeFromString(RetrievePaymentResponse.serializer().nullable, body)
        onResult(resp)
    } catch (cancellation: CancellationException) {
        // Cancellation is let through so the caller's coroutine stops instead of receiving null.
        throw cancellation
    } catch (throwable: Throwable) {
        // Network and serialization exceptions from the try block end here, and onResult receives
        // null.
        SeldaroLogger.e(TAG, "retrieve failed: ${throwable.message}", throwable)
        onResult(null)
    }
}
