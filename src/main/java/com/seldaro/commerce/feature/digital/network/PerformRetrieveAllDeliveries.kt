/*
 * Retrieves all digital deliveries over HTTP and reports the outcome through onResult instead of a
 * return value. The request is POSTed as JSON with a new idempotency key. Blank bodies and
 * non-success statuses are then rejected before decoding. Other failures are logged and mapped to
 * null, while cancellation and errors from the success callback propagate.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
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
 * POSTs [request] to the digital `/delivery/retrieve_all` endpoint and passes the decoded
 * list of deliveries, or null on any failure, to [onResult].
 */
suspend fun DigitalProductCommerceNetwork.performRetrieveAllDeliveries(
    request: RetrieveAllDigitalDeliveriesRequest,
    onResult: (DigitalDeliveryListResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/retrieve_all")

    // Set only after decoding succeeds, so an exception thrown inside the success callback is
    // rethrown by the catch block instead of causing a second onResult(null).
    var delivered = false
    try {
        val idem = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
            header("Idempotency-Key", idem)
        }

        val payload = response.bodyAsText()

        // Blankness is checked before the status, so an error response with an empty body is
        // logged as a missing payload rather than by its HTTP code.
        if (payload.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAllDeliveries: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("DigitalProductCommerceNetwork", "retrieveAllDeliveries: success")

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAllDeliveries: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // Decoding to a nullable type lets a JSON null body reach onResult as null; malformed JSON
        // throws and reaches the catch with delivered still false.
        val result = json.decodeFromString<DigitalDeliveryListResponse?>(payload)
        delivered = true
        onResult(result)
    } catch (e: Throwable) {
        if (delivered) throw e
        // Cancellation is rethrown so the coroutine stops instead of reporting a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAllDeliveries failed: ${e.message}", e)
        onResult(null)
    }
}
