package com.seldaro.commerce.feature.order.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Both methods POST to the same order endpoint. onResult gets the decoded response, or null on a
 * blank body, non-2xx status or any failure. It is called once per call unless the coroutine is
 * cancelled.
 */
class OrderNetwork {
    val json: Json = Json

    suspend fun fetchPaginated(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
        try {
            // A new key is made per call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // The blank check runs before the status check, so a blank error response yields null
            // without logging its status code.
            if (payload.isBlank()) {
                SeldaroLogger.e("OrderNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("OrderNetwork", "fetchPaginated page=${request.page}: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("OrderNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as nullable lets a JSON null body pass null through; malformed JSON throws
            // and ends in the Throwable catch.
            onResult(json.decodeFromString<RetrieveOrderResponse?>(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("OrderNetwork", "fetchPaginated failed", e)
            onResult(null)
        }
    }

    suspend fun retrieve(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Unlike fetchPaginated, a blank body here is not logged.
            if (payload.isBlank()) {
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("OrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<RetrieveOrderResponse?>(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("OrderNetwork", "retrieve failed", e)
            onResult(null)
        }
    }
}
