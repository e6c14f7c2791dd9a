package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {
    /**
     * Reports through onResult exactly once: the decoded body on a 2xx with content, or null on a
     * blank body, a non-2xx status, a network failure or a decode failure.
     */
    override suspend fun create(
        request: CreateTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        // This is built outside the try, so a failure here reaches the caller instead of onResult.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "create")

        try {
            // A new key is made on every call, so calling create again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            // This runs before the status check, so an empty error body is logged as a missing
            // payload without its HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("TransferOrderNetwork", "create: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding to a nullable type lets a JSON null body yield null, while malformed JSON
            // throws and is caught below.
            onResult(decoder.decodeFromString<TransferOrderDetailResponse?>(payload))
        } catch (cause: Throwable) {
            // Coroutine cancellation must propagate, so it is rethrown rather than turned into a
            // null result, and onResult is then never called.
            if (cause is CancellationException) {
                throw cause
            }

            SeldaroLogger.e("TransferOrderNetwork", "create failed: ${cause.message}", cause)
            onResult(null)
        }
    }

    override suspend fun update(
        request: UpdateTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")

        try {
            // Each call gets its own key, as in create.
            val idempotencyKey = IdempotencyKey.fresh()

            val response = getSeldaroClient().post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("TransferOrderNetwork", "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(decoder.decodeFromString<TransferOrderResponse?>(payload))
        } catch (cause: Throwable) {
            if (cause is CancellationException) {
                throw cause
            }

            SeldaroLogger.e("TransferOrderNetwork", "update failed: ${cause.message}", cause)
            onResult(null)
        }
    }
    companion object {
        /**
         * Resolved from Koin, so a TransferOrderNetwork definition must be registered before the
         * first call.
         */
        fun shared(): TransferOrderNetwork = KoinPlatform.getKoin().get()
    }
}
