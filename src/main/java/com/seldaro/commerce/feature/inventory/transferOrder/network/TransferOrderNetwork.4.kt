package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

import org.koin.mp.KoinPlatform

/**
 * Network calls for transfer orders. Each call reports through onResult exactly once: a decoded
 * body on success, or null for a blank body, a non-2xx status, a decode error or a transport
 * error.
 */
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {

        /**
         * Resolved from Koin, so this class must be registered there before the first call.
         */
        fun shared(): TransferOrderNetwork = KoinPlatform.getKoin().get()

    }

    override suspend fun receiveItems(
        request: ReceiveTransferOrderRequest?,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        // Built outside the try, so a failure here goes to the caller and onResult is not invoked.
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "receive"
            )

        try {
            // A new key for every call to receiveItems, sent as the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            // Checked before the status, so an empty body yields null whatever the status code.
            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "receiveItems: null response or payload"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                "TransferOrderNetwork",
                "receiveItems: success"
            )

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "receiveItems: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            // A "null" JSON body decodes to null, matching the nullable callback type.
            onResult(decoder.decodeFromString<TransferOrderDetailResponse?>(payload))
        } catch (ce: CancellationException) {
            // Coroutine cancellation is rethrown so it reaches the caller's scope instead of being
            // turned into a null result by the catch-all below.
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "TransferOrderNetwork",
                "receiveItems failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }

    override suspend fun cancel(
        request: CancelTransferOrderRequest?,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "cancel"
            )

        try {
            // A new key for every call to cancel.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "cancel: null response or payload"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                "TransferOrderNetwork",
                "cancel: success"
            )

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "cancel: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            onResult(decoder.decodeFromString<TransferOrderResponse?>(payload))
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "TransferOrderNetwork",
                "cancel failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }

}
