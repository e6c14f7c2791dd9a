package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantRequest
import com.seldaro.core.feature.variant.network.BulkCreateProductVariantResponse
import com.seldaro.core.feature.variant.network.UpdateProductVariantRequest
import com.seldaro.core.feature.variant.network.UpdateProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

// Network client for product variants: each request posts its body with a fresh
// idempotency key and reports the decoded result, or null on failure.
class ProductVariantNetwork : IProductVariantNetwork {
    companion object {
        /** Resolved from the Koin root scope. */
        fun shared(): ProductVariantNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<ProductVariantNetwork>()
    }

    val json = AppJson.json

    override suspend fun bulkCreateVariants(
        request: BulkCreateProductVariantRequest?,
        onResult: (BulkCreateProductVariantResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure here reaches the caller as an exception instead
        // of onResult(null).
        val url =
            SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "BULK_CREATE_VARIANT")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so a blank body yields null whatever the status code.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "bulkCreateVariants: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoded as a nullable type, so a body of "null" gives onResult(null); a body that
            // fails to decode is caught below and also gives null.
            onResult(json.decodeFromString<BulkCreateProductVariantResponse?>(body))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the coroutine still stops; otherwise the Throwable catch
            // would turn it into a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "bulkCreateVariants failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun updateVariant(
        request: UpdateProductVariantRequest?,
        onResult: (UpdateProductVariantResponse?) -> Unit
    ) {
        // As in bulkCreateVariants, a failure resolving the endpoint propagates instead of
        // reaching onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "UPDATE_VARIANT")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Same order as bulkCreateVariants: blank body first, then status, then decode. Each
            // path calls onResult once.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateVariant: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateProductVariantResponse?>(body))
        } catch (t: Throwable) {
            // Rethrown for the same reason as in bulkCreateVariants, so cancellation is never
            // reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "updateVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

}
