package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {

    companion object {
        fun shared(): TransferOrderNetwork {
            // Loads SeldaroKoin before resolving the instance from the root Koin scope.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Reports a null to onResult on a blank body, a non-2xx status, a decode error or any request
     * failure. Cancellation is rethrown, and onResult is not called for it.
     */
    override suspend fun delete(request: DeleteTransferOrderRequest, onResult: (resp: DeleteTransferOrderResponse?) -> Unit) {
        // Resolved outside the try, so a failure here reaches the caller instead of onResult.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "delete"
        )
        try {
            // A new key is made on every call, so calling again sends a different key.
            val idemKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // Checked before the status, so an error reply with an empty body is logged as blank
            // rather than by its HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded as nullable, so a literal JSON null body also yields a null result.
            val output: DeleteTransferOrderResponse? = getDecoder().decodeFromString<DeleteTransferOrderResponse?>(text)
            onResult(output)
        }catch (throwable: Throwable) {
            // Rethrown so the calling coroutine stops when cancelled instead of getting a null
            // result.
            if(throwable is CancellationException){
                throw throwable
            }
            SeldaroLogger.e("TransferOrderNetwork", "delete failed: ${throwable.message}", throwable)
            onResult(null)
            return
        }
    }

    /**
     * Fetching also goes out as a POST, with the request in a JSON body and the action name "get".
     */
    override suspend fun retrieve(request: RetrieveTransferOrderRequest, onResult: (resp: TransferOrderDetailResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "get"
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val output: TransferOrderDetailResponse? = getDecoder().decodeFromString<TransferOrderDetailResponse?>(text)
            onResult(output)
        }catch (throwable: Throwable) {
            if(throwable is CancellationException){
                throw throwable
            }
            SeldaroLogger.e("TransferOrderNetwork", "retrieve failed: ${throwable.message}", throwable)
            onResult(null)
            return
        }
    }
}
