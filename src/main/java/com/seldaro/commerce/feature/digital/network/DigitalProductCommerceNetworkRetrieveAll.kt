/*
 * Posts a request to retrieve all digital products as JSON and reports a nullable
 * DigitalProductListResponse through onResult, following the same flow as runRetrieve. A blank
 * body, a non-success status or an exception before delivery gives null. A decoded body, which is
 * null for a JSON null, is delivered once.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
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

suspend fun DigitalProductCommerceNetwork.runRetrieveAll(request: RetrieveAllDigitalProductsRequest?, onResult: (DigitalProductListResponse?) -> Unit) {
    val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve_all")
    var delivered = false
    try {
        // Generated on each invocation, so every call sends its own key.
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
            SeldaroLogger.d("DigitalProductCommerceNetwork", "retrieveAll: success")
            // The status is checked only when the body is non-blank. A blank body takes the else
            // branch whatever the status.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAll: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString(DigitalProductListResponse.serializer().nullable, payload)
            delivered = true
            onResult(decoded)
        } else {
            SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAll: null response or payload")
            onResult(null)
        }
    } catch (error: Throwable) {
        // This runs before the cancellation test, and both paths rethrow. Once delivered is true,
        // onResult is never called again.
        if (delivered) throw error
        if (error is CancellationException) {
            throw error
        }
        SeldaroLogger.e("DigitalProductCommerceNetwork", "retrieveAll failed: ${error.message}", error)
        onResult(null)
    }
}
