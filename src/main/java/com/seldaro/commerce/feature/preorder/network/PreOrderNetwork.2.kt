package com.seldaro.commerce.feature.preorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.preorder.network.ListPreOrdersRequest
import com.seldaro.core.feature.preorder.network.PreOrderListResponse
import com.seldaro.core.feature.preorder.network.PreOrderResponse
import com.seldaro.core.feature.preorder.network.UpdatePreOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/**
 * Suspending REST calls that list and update pre-orders.
 */
class PreOrderNetwork : BaseNetwork(), IPreOrderNetwork {

    companion object {
        /**
         * Resolved from Koin on each call, so PreOrderNetwork must already be declared in a loaded
         * module.
         */
        fun shared(): PreOrderNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * onResult runs exactly once, with null on a blank body, a non-2xx status, a decode error or
     * any other exception. It is never called when the coroutine is cancelled.
     */
    override suspend fun listPreOrders(
        request: ListPreOrdersRequest,
        onResult: (PreOrderListResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PRE_ORDER_PUBLIC_PREFIX, "/list")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody: String = response.bodyAsText()
            // This check runs before the status check, so an error response with an empty body is
            // logged as blank rather than by its HTTP code.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "listPreOrders: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "listPreOrders: response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listPreOrders: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // With the nullable serializer, a literal JSON null body yields null instead of
            // throwing.
            val result: PreOrderListResponse? =
                decoder.decodeFromString(PreOrderListResponse.serializer().nullable, rawBody)
            onResult(result)
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation must keep propagating; without this rethrow, the Throwable
            // catch below would swallow it and report null as if the call had failed.
            throw cancelled
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "listPreOrders failed", e)
            onResult(null)
        }
    }

    override suspend fun updatePreOrder(
        request: UpdatePreOrderRequest,
        onResult: (PreOrderResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(PRE_ORDER_PUBLIC_PREFIX, "/update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawBody: String = response.bodyAsText()
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "updatePreOrder: blank response body from $url")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "updatePreOrder: response received, ${rawBody.length} bytes")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "updatePreOrder: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val result: PreOrderResponse? =
                decoder.decodeFromString(PreOrderResponse.serializer().nullable, rawBody)
            onResult(result)
        } catch (cancelled: CancellationException) {
            // Same rethrow as in listPreOrders, so cancellation is not reported as a null result.
            throw cancelled
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "updatePreOrder failed", e)
            onResult(null)
        }
    }
}

private const val TAG = "PreOrderNetwork"

private const val PRE_ORDER_PUBLIC_PREFIX: String = "/api/v1/preorders"
