package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.product.network.DeleteProductRequest
import com.seldaro.core.feature.product.network.DeleteProductResponse
import com.seldaro.core.feature.product.network.UpdateProductRequest
import com.seldaro.core.feature.product.network.UpdateProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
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

// Posts product update and delete requests as JSON with an idempotency key and reports
// the decoded result, or null on any failure, through a callback.
public class ProductNetwork(): IProductNetwork {

    val json = AppJson.json

    public companion object {
        /**
         * Resolves the instance from Koin, so ProductNetwork must be registered there before this
         * is called.
         */
        public fun shared(): ProductNetwork =
            KoinPlatform.getKoin().get<ProductNetwork>()
    }

    override suspend fun update(
        request: UpdateProductRequest,
        onResult: (UpdateProductResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "UPDATE_PRODUCT")
        // runCatching also catches coroutine cancellation, so onFailure rethrows
        // CancellationException to let it propagate instead of reporting a null result.
        runCatching {
            // A new key is made on every call, so separate calls are never treated as the same
            // request.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // An empty or whitespace-only body gives null before the status is checked, whatever
            // the HTTP status was.
            if (bodyText.isBlank()) { SeldaroLogger.e("ProductNetwork", "update: null response or payload"); onResult(null); return@runCatching }
            SeldaroLogger.d("ProductNetwork", "update: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductNetwork", "update: HTTP ${response.status.value}"); onResult(null); return@runCatching }
            // The nullable serializer lets a literal JSON null body decode to null. Malformed JSON
            // throws and ends in onFailure, which also reports null.
            val parsed = json.decodeFromString(UpdateProductResponse.serializer().nullable, bodyText)
            onResult(parsed)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProductNetwork", "update failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }

    override suspend fun delete(
        request: DeleteProductRequest,
        onResult: (DeleteProductResponse?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/product/", "DELETE_PRODUCT")
        // Same flow as update: blank body, non-2xx status, decode error and any other
        // non-cancellation failure all report null.
        runCatching {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) { SeldaroLogger.e("ProductNetwork", "delete: null response or payload"); onResult(null); return@runCatching }
            SeldaroLogger.d("ProductNetwork", "delete: success")
            if (!response.status.isSuccess()) { SeldaroLogger.e("ProductNetwork", "delete: HTTP ${response.status.value}"); onResult(null); return@runCatching }
            val parsed = json.decodeFromString(DeleteProductResponse.serializer().nullable, bodyText)
            onResult(parsed)
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            SeldaroLogger.e("ProductNetwork", "delete failed: ${throwable.message}", throwable)
            onResult(null)
        }
    }
}
