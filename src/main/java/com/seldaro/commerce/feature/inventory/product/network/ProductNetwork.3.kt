package com.seldaro.commerce.feature.inventory.product.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.blacklist.network.CreateBlacklistRequest
import com.seldaro.core.feature.product.network.BacklistProductResponse
import com.seldaro.core.feature.product.network.RetrieveProductRequest
import com.seldaro.core.feature.product.network.RetrieveProductResponse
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ProductNetwork : IProductNetwork {

    val json: Json = AppJson.json

    companion object {
        fun shared(): ProductNetwork = KoinPlatform.getKoin().get<ProductNetwork>()
    }

    /**
     * Calls onResult with null on a blank body, a non-2xx status, a decode error or any other
     * failure. Cancellation is rethrown without calling onResult.
     */
    override suspend fun blacklist(request: CreateBlacklistRequest, onResult: (BacklistProductResponse?) -> Unit) {
        // This lookup sits outside the try, so a failure here reaches the caller instead of
        // onResult.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/product/",
            "BLACKLIST_PRODUCT"
        )
        try {
            // Each call makes a new key, so two calls count as two distinct requests. The key only
            // matches repeats of this one request.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText: String = response.bodyAsText()

            // The body is checked before the status, so an error response with an empty body is
            // logged as a missing payload, not by its HTTP code.
            if (rawText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductNetwork", "blacklist: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "blacklist: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type makes a JSON null body give null instead of throwing.
            onResult(json.decodeFromString<BacklistProductResponse?>(rawText))
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate, or the catch-all below would swallow it and
            // report a failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductNetwork", "blacklist failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same contract as blacklist: null on any failure, and cancellation is rethrown.
     */
    override suspend fun fetchPaginated(
        request: RetrieveProductRequest,
        onResult: (RetrieveProductResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/product/",
            "RETRIEVE_PRODUCT"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()

            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawText: String = response.bodyAsText()

            if (rawText.isBlank()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductNetwork", "fetchPaginated page=${request.page}: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<RetrieveProductResponse?>(rawText))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductNetwork", "fetchPaginated failed: ${e.message}", e)
            onResult(null)
        }
    }
}
