package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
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
import org.koin.mp.KoinPlatform

/**
 * Every failure inside the try reaches onResult as null, so callers cannot tell a network error
 * from a rejected or empty reply.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        /** Singleton entry point for call sites that are not Koin-managed; resolved from the Koin root scope. */
        fun shared(): PurchaseOrderNetwork =
            KoinPlatform.getKoin().get()
    }

    /**
     * Posts a receive request for a purchase order with a freshly generated idempotency key.
     * The decoded response, or null on any failure, is passed to [onResult].
     *
     * Endpoint: POST /api/inventory/purchase-order/receive
     */
    override suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit
    ) {
        // Resolved outside the try, so an error here propagates to the caller and onResult is not
        // invoked.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "receive")

        try {
            // The key is created inside each call rather than taken from the request.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // Checked before the status, so an error status with an empty body is logged here
            // without its HTTP code.
            if (responseText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "receive: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PurchaseOrderNetwork", "receive: success")
            if (response.status.isSuccess()) {
                // A literal JSON null body decodes to null; a malformed body throws and is caught
                // below.
                onResult(decoder.decodeFromString<ReceivePurchaseOrderResponse?>(responseText))
            } else {
                SeldaroLogger.e("PurchaseOrderNetwork", "receive: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrown so that cancelling the calling coroutine stops it instead of being reported
            // as a failed request.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "receive failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts a cancel request for a purchase order with a freshly generated idempotency key.
     * The decoded response, or null on any failure, is passed to [onResult].
     *
     * Endpoint: POST /api/inventory/purchase-order/cancel
     */
    override suspend fun cancel(
        request: CancelPurchaseOrderRequest,
        onResult: (CancelPurchaseOrderResponse?) -> Unit
    ) {
        // Same as receive: errors here propagate and onResult is not invoked.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "cancel")

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            if (responseText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PurchaseOrderNetwork", "cancel: success")
            if (response.status.isSuccess()) {
                onResult(decoder.decodeFromString<CancelPurchaseOrderResponse?>(responseText))
            } else {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Rethrown for the same reason as in receive.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "cancel failed: ${e.message}", e)
            onResult(null)
        }
    }
}
