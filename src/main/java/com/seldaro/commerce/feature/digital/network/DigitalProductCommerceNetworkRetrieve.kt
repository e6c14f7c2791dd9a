/*
 * Posts a retrieve request for a digital product as JSON and reports the result through onResult.
 * The body is read first. A blank body or a non-success status gives null. Otherwise the body is
 * decoded as a nullable DigitalProductResponse and passed on. Errors before delivery are logged
 * and reported as null, and cancellation propagates. The delivered flag makes errors thrown after
 * a decoded value reaches onResult rethrow instead of being reported a second time.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

suspend fun DigitalProductCommerceNetwork.runRetrieve(request: RetrieveDigitalProductRequest?, onResult: (DigitalProductResponse?) -> Unit) {
    val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve")
    var delivered = false
    try {
        // A new key is generated on each call, so calling the function again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val httpResponse: HttpResponse = seldaroClient.request {
            method = HttpMethod.Post
            url(endPointUrl)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val payload = httpResponse.bodyAsText()
        if (!payload.isNullOrBlank()) {
            SeldaroLogger.d("DigitalProductCommerceNetwork", "retrieve: success")
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieve: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a JSON null body decodes to null instead of failing.
            // Malformed JSON throws and reaches the catch block, which calls onResult(null).
            val decoded = json.decodeFromString(DigitalProductResponse.serializer().nullable, payload)
            delivered = true
            onResult(decoded)
        } else {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieve: null response or payload")
            onResult(null)
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown first, so the coroutine stops without the callback being
        // invoked.
        if (error is CancellationException) {
            throw error
        }
        // An error thrown by onResult itself is rethrown so the callback is not invoked twice.
        if (delivered) {
            throw error
        }
        SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieve failed: ${error.message}", error)
        onResult(null)
    }
}
