/*
 * Sends a product-retrieval POST for BusinessConfigNetwork and reports the outcome through a
 * callback instead of a return value. The request is sent as JSON with a newly generated
 * idempotency key, and the response body is read as text. Only a non-blank body from a successful
 * status is decoded and passed on. A blank body, an error status or a decode failure each end in
 * onResult(null), while coroutine cancellation is rethrown.
 */
package com.seldaro.business.feature.businessConfig.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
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

internal suspend fun BusinessConfigNetwork.retrieveAllProductRequest(request: RetrieveProductRequest?, onResult: (RetrieveProductResponse?) -> Unit) {
    val ep = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "RETRIEVE_PRODUCT")
    try {
        // Generated inside the try, so a failure while creating the key also ends in the catch
        // below and reports null.
        val key = IdempotencyKey.fresh()
        val httpResponse = seldaroClient.post(ep) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }

        val bodyText: String = httpResponse.bodyAsText()
        // Checked before the status, so a blank response returns null even for an HTTP error, and
        // skips the error log.
        if (bodyText.isBlank()) {
            onResult(null)
            return
        }

        SeldaroLogger.d("BusinessConfigNetwork", "[retrieveAllProduct] response received, ${bodyText.length} bytes")

        if (!httpResponse.status.isSuccess()) {
            SeldaroLogger.e("BusinessConfigNetwork", "retrieveAllProduct: HTTP ${httpResponse.status.value}")
            // Thrown only to reach the Throwable catch below, which logs it and calls
            // onResult(null).
            throw IllegalStateException("Server returned ${httpResponse.status.value}")
        }

        val decoded = json.decodeFromString(RetrieveProductResponse.serializer(), bodyText)
        onResult(decoded)
    } catch (ce: CancellationException) {
        // Rethrown so cancellation stops the coroutine rather than being turned into a null
        // result.
        throw ce
    } catch (t: Throwable) {
        SeldaroLogger.e("BusinessConfigNetwork", "retrieveAllProduct failed", t)
        onResult(null)
    }
}
