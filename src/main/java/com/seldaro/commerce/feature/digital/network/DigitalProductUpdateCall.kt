/*
 * Sends one digital-product update to the REST endpoint and reports the outcome through a callback
 * rather than a return value. execute posts the request as JSON under a new idempotency key. A
 * blank body, a non-success status or any non-cancellation exception is reported as null.
 * Otherwise the decoded response is passed on, and it can itself be null when the body is a JSON
 * null.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

internal class DigitalProductUpdateCall(
    private val onResult: (DigitalProductResponse?) -> Unit,
    private val network: DigitalProductCommerceNetwork,
    private val request: UpdateDigitalProductRequest
) {
    suspend fun execute() {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/update")
        // Set only after decoding succeeds, so an exception thrown from inside onResult with a
        // real result is rethrown rather than reported a second time as null.
        var delivered = false
        try {
            // A new key is made on each execute, so repeated calls are sent as distinct requests
            // rather than retries of one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val byteArray = response.bodyAsText()

            if (byteArray.isBlank()) {
                SeldaroLogger.e("DigitalProductCommerceNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("DigitalProductCommerceNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("DigitalProductCommerceNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal null body decode to null instead of throwing,
            // so it reaches onResult like the failure cases.
            val decoded = network.json.decodeFromString(DigitalProductResponse.serializer().nullable, byteArray)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            // Cancellation is rethrown so the coroutine stops instead of being logged and reported
            // as a failed update.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DigitalProductCommerceNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }
}
