/*
 * Posts a deletion request as JSON to the digital-product REST delete endpoint and hands the
 * decoded response to onResult on a 2xx reply with a non-blank body. A blank body, a non-2xx
 * status, or an exception while sending or decoding all yield null. The callback runs at most
 * once, and coroutine cancellation is rethrown rather than reported.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalProductResponse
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
import kotlinx.serialization.decodeFromString

suspend fun deleteDigitalProduct(onResult: (DigitalProductResponse?) -> Unit,network: DigitalProductCommerceNetwork,request: DeleteDigitalProductRequest) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/digital",
        "/delete"
    )

    // Guards against a double callback: once onResult has received the decoded value, anything it
    // throws is rethrown, not reported as null.
    var delivered = false
    try {
        // Generated on each invocation, so two calls for the same product carry different
        // Idempotency-Key values.
        val key = IdempotencyKey.fresh()


        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }

        val responseString = response.bodyAsText()

        // Checked ahead of the status, so an empty-bodied error reply is logged as a blank
        // payload; the callback still gets null.
        if (responseString.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "delete: null response or payload")
            onResult(null); return
        }

        SeldaroLogger.d("DigitalProductCommerceNetwork", "delete: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "delete: HTTP ${response.status.value}")
            onResult(null); return
        }

        val json = network.json
        // A JSON null body decodes to null here, while invalid JSON throws and reaches the catch,
        // which returns null.
        val decoded: DigitalProductResponse? = json.decodeFromString(responseString)
        delivered = true
        onResult(decoded)
    } catch (t: Throwable) {
        if (delivered) throw t
        // Rethrown so the caller's coroutine is cancelled instead of continuing with a null
        // result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("DigitalProductCommerceNetwork", "delete failed: ${t.message}", t)
        onResult(null)
    }
}
