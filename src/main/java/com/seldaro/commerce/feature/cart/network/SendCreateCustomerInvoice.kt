/*
 * Posts a customer invoice request as JSON to a REST endpoint and passes the decoded response, or
 * null, to a callback instead of returning it. The callback gets null for a blank body, a
 * non-success status, or any thrown failure other than cancellation, so callers cannot tell these
 * cases apart.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.cart.event.CartEvent
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse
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

internal suspend fun CartNetwork.sendCreateCustomerInvoice(
    request: CreateCustomerInvoiceRequest,
    onResult: (CreateCustomerInvoiceResponse?) -> Unit
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/invoice/", CartEvent.generateCustomerInvoice.value)
    try {
        // The key is created inside the try, so a failure while creating it also ends in
        // onResult(null).
        val key = IdempotencyKey.fresh()
        val statement = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val rawJson = statement.bodyAsText()
        SeldaroLogger.d("CartNetwork", "Invoice: response received, ${rawJson.length} bytes")
        // This check runs before the status check, so a failed response with an empty body returns
        // null without logging the HTTP error.
        if (rawJson.isBlank()) {
            onResult(null)
            return
        }
        if (!statement.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "createCustomerInvoice: HTTP ${statement.status.value}")
            onResult(null)
            return
        }
        // The nullable serializer turns a literal JSON null body into a null result, while
        // malformed JSON throws and is handled by the catch below.
        onResult(json.decodeFromString(CreateCustomerInvoiceResponse.serializer().nullable, rawJson))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("CartNetwork", "createCustomerInvoice failed", e)
        onResult(null)
    }
}
