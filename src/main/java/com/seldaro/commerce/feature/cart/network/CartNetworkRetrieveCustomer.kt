/*
 * Sends a caller-built customer request as JSON to the customer retrieve endpoint and delivers the
 * decoded customer, or null, through the callback. It takes the same steps as the cart retrieval:
 * a fresh idempotency key, a POST, a blank-body check, a status check and then decoding.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * Retrieve the calling customer's [FetchCustomerResponse]. [onResult]
 * receives `null` on a blank body, a non-success status or a failure.
 */
internal suspend fun CartNetwork.retrieveCustomer(
    onResult: (FetchCustomerResponse?) -> Unit,
    request: FetchCustomerRequest,
) {
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")
    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val builder = HttpRequestBuilder().apply {
            method = HttpMethod.Post
            url(endpoint)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            // The request object is sent exactly as the caller built it; this function adds no
            // fields of its own.
            setBody(request)
            method = HttpMethod.Post
        }
        val response = HttpStatement(builder, client).execute()
        val text = response.bodyAsText()
        // An empty body gives null even on success, and on a failed status it skips the log below.
        if (text.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("CartNetwork", "retrieveCustomer: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // A malformed body throws during decoding and ends in the catch block, which logs the
        // error and reports null.
        onResult(json.decodeFromString<FetchCustomerResponse?>(text))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SeldaroLogger.e("CartNetwork", "retrieveCustomer failed", e)
        onResult(null)
    }
}
