/*
 * Posts a creation request as JSON to the digital-product REST create endpoint and reports the
 * result through onResult, which is called at most once. The callback gets the decoded response on
 * a 2xx reply with a non-blank body. It gets null for a blank body, a non-2xx status, or a failure
 * while sending or decoding. Cancellation is rethrown.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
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

suspend fun createDigitalProduct(onResult: (DigitalProductResponse?) -> Unit,network: DigitalProductCommerceNetwork,request: CreateDigitalProductRequest) {
    val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/digital",
        "/create"
    )

    // Set just before the success callback, so an exception thrown inside onResult is rethrown
    // instead of being followed by a second onResult(null).
    var delivered = false
    try {
        // A new key is produced on every call, so each invocation sends its own Idempotency-Key
        // header.
        val key = IdempotencyKey.fresh()


        val response = seldaroClient.post(endPoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }

        val responseString = response.bodyAsText()

        // Runs before the status check, so an error reply with an empty body takes this path
        // instead of the HTTP branch.
        if (responseString.isBlank()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "create: null response or payload")
            onResult(null); return
        }

        SeldaroLogger.d("DigitalProductCommerceNetwork", "create: success")
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "create: HTTP ${response.status.value}")
            onResult(null); return
        }

        val json = network.json
        // The nullable target type lets a literal JSON null body decode to null; malformed JSON
        // throws and ends in the catch, which passes null.
        val decoded: DigitalProductResponse? = json.decodeFromString(responseString)
        delivered = true
        onResult(decoded)
    } catch (t: Throwable) {
        if (delivered) throw t
        // Cancellation propagates so the calling coroutine stops instead of receiving a null
        // result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("DigitalProductCommerceNetwork", "create failed: ${t.message}", t)
        onResult(null)
    }
}
