package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

/*
 * Purchase-order delete and send requests: each posts its body with an
 * idempotency key and decodes the reply.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    override suspend fun delete(request: DeletePurchaseOrderRequest, onResult: (DeletePurchaseOrderResponse?) -> Unit) {
        val path = "/api/inventory/purchase-order/"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "delete")
        try {
            // A new key is made for every call and sent as a header.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
                method = HttpMethod.Post
            }

            val rawBody = httpResponse.bodyAsText()
            // The blank-body check runs before the status check, so an empty error reply is logged
            // as a missing payload, not by its HTTP code. Both paths give onResult null.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body decode to null instead of
            // throwing.
            val result = decoder.decodeFromString(DeletePurchaseOrderResponse.serializer().nullable,rawBody)

            // onResult runs exactly once on every path; null covers blank body, non-2xx status,
            // decode failure and thrown errors.
            onResult(result)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops; any other failure is logged and
            // reported to onResult as null.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun send(request: SendPurchaseOrderRequest, onResult: (SendPurchaseOrderResponse?) -> Unit) {
        val path = "/api/inventory/purchase-order/"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "send")
        try {
            // A new key is made for every call and sent as a header.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
                method = HttpMethod.Post
            }

            val rawBody = httpResponse.bodyAsText()
            // Same order as delete: a blank body is reported before the status is checked.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "send: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "send: success")

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "send: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // A JSON null body decodes to null rather than throwing.
            val result = decoder.decodeFromString(SendPurchaseOrderResponse.serializer().nullable,rawBody)

            onResult(result)
        } catch (e: Throwable) {
            // Only cancellation escapes; every other error ends in onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "send failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        private const val TAG = "PurchaseOrderNetwork"

        /**
         * Returns whatever instance Koin has registered for this type; Koin must be started first.
         */
        fun shared(): PurchaseOrderNetwork {
            return KoinPlatform.getKoin().get()
        }
    }
}
