package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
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
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Posts a purchase order retrieve request and hands the decoded response,
 * or null on any failure, to a callback.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    override suspend fun retrieve(
        request: RetrievePurchaseOrderRequest?,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/purchase-order/",
            "get"
        )
        runCatching {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // Each call makes a new key, so separate calls are never deduplicated as one
                // request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            // A blank body is rejected before the status is checked, so an error status with an
            // empty body is logged as a null payload, not by its HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // The nullable serializer lets a literal JSON null body reach onResult as null;
            // malformed JSON throws and ends up in onFailure, also giving null.
            val parsed = decoder.decodeFromString(
                RetrievePurchaseOrderResponse.serializer().nullable,
                text
            )
            onResult(parsed)
        }.onFailure {
            // Cancellation must propagate to the calling coroutine
            if (it is CancellationException) throw it
            SeldaroLogger.e("PurchaseOrderNetwork", "retrieve failed: ${it.message}", it)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolves from Koin on every call.
         */
        fun shared(): PurchaseOrderNetwork = KoinPlatform.getKoin().get()
    }
}
