/*
 * Retrieves one digital delivery by POSTing the request as JSON with a new idempotency key and
 * hands the result to onResult. A blank body or a non-success status yields null before any
 * decoding is attempted. Network or parse failures are logged and also reported as null.
 * Cancellation and exceptions thrown by the final callback are rethrown to the caller.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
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
 * POSTs [request] to the digital `/delivery/retrieve` endpoint and passes the decoded
 * delivery, or null on any failure, to [onResult].
 */
suspend fun DigitalProductCommerceNetwork.performRetrieveDelivery(
    request: RetrieveDigitalDeliveryRequest,
    onResult: (DigitalDeliveryResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/retrieve")

    // Becomes true only once a decoded result exists, marking that any later exception came from
    // onResult itself and must not be swallowed into a null callback.
    var delivered = false
    try {
        val idem = IdempotencyKey.fresh()
        val response: HttpResponse = seldaroClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(request)
            header("Idempotency-Key", idem)
        }

        val payload = response.bodyAsText()

        // An empty body is treated as failure even when the status is a success, and it is caught
        // before the status check runs.
        if (payload.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveDelivery: null response or payload")
            onResult(null)
            return
        }

        SeldaroLogger.d("DigitalProductCommerceNetwork", "retrieveDelivery: success")

        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveDelivery: HTTP ${response.status.value}")
            onResult(null)
            return
        }

        // A literal JSON null decodes to null and is passed on; a body that does not match
        // DigitalDeliveryResponse throws and is handled below.
        val result = json.decodeFromString<DigitalDeliveryResponse?>(payload)
        delivered = true
        onResult(result)
    } catch (e: Throwable) {
        if (delivered) throw e
        // Cancellation is rethrown, so a cancelled caller never receives a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveDelivery failed: ${e.message}", e)
        onResult(null)
    }
}
