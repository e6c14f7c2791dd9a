package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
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
 * Posts purchase-order create and update requests to the inventory endpoint and reports
 * the decoded response, or null on failure, through the callback.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    companion object {
        fun shared() : PurchaseOrderNetwork {
            return KoinPlatform.getKoin().get<PurchaseOrderNetwork>()
        }
    }

    override suspend fun create(request: CreatePurchaseOrderRequest, onResult: (CreatePurchaseOrderResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
        try {
            // A new key is made on each call, so two calls with the same request carry different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // A blank body can't be decoded, so it ends as null here. This check runs before the
            // status check, so a blank error response is logged as a missing payload rather than
            // by its HTTP code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoder = getDecoder()
            // The nullable serializer lets a literal JSON null body reach the callback as null
            // instead of throwing.
            onResult(decoder.decodeFromString(CreatePurchaseOrderResponse.serializer().nullable, bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PurchaseOrderNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same steps and null rules as create, against the "update" endpoint.
     */
    override suspend fun update(request: UpdatePurchaseOrderRequest, onResult: (UpdatePurchaseOrderResponse?) -> Unit) {
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoder = getDecoder()
            onResult(decoder.decodeFromString(UpdatePurchaseOrderResponse.serializer().nullable, bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PurchaseOrderNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

}
