package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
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
import kotlinx.serialization.decodeFromString
import java.util.concurrent.CancellationException

// Posts transfer-order requests to the REST API, logs the outcome and passes the
// decoded response (or null on any failure) to a callback.
class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {


    companion object {
        private const val TAG = "TransferOrderNetwork"

        fun shared(): TransferOrderNetwork = SeldaroKoin.get<TransferOrderNetwork>()
    }

    // ─── List ─────────────────────────────────────────────────────────────────────

    override suspend fun list(
        request: RetrieveTransferOrdersRequest,
        onResult: (TransferOrdersResponse?) -> Unit
    ) {
        // The URL is built outside the try, so an exception here goes to the caller instead of
        // onResult(null).
        val urlStr = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "list"
        )
        try {
            // A new key is made on every call, so calling list again never reuses an earlier key.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(urlStr) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody<RetrieveTransferOrdersRequest>(request)
            }
            val responseBody: String = response.bodyAsText()
            // A blank body counts as a failure even when the status is 2xx.
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "list: success")
                // A non-2xx response yields null and its body is not decoded.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                // A decode error is caught below and reported as null. A literal JSON null body
                // also gives null.
                onResult(
                    getDecoder().decodeFromString<TransferOrdersResponse?>(responseBody)
                )
            } else {
                SeldaroLogger.e(TAG, "list: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must reach the caller, so it is rethrown here; otherwise the
            // Throwable catch below would swallow it and report null as an ordinary failure.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "list failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ─── Ship ─────────────────────────────────────────────────────────────────────

    override suspend fun ship(
        request: ShipTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val urlStr = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "ship"
        )
        try {
            // Same flow as list: a new key per call, null for a blank body, a non-2xx status or
            // any exception, and cancellation rethrown.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = getSeldaroClient().post(urlStr) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody<ShipTransferOrderRequest>(request)
            }
            val responseBody: String = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "ship: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "ship: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                onResult(
                    getDecoder().decodeFromString<TransferOrderResponse?>(responseBody)
                )
            } else {
                SeldaroLogger.e(TAG, "ship: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "ship failed: ${t.message}", t)
            onResult(null)
        }
    }

}
