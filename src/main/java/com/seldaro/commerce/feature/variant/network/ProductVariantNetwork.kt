package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.variant.network.CreateProductVariantRequest
import com.seldaro.core.feature.variant.network.CreateProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveProductVariantRequest
import com.seldaro.core.feature.variant.network.RetrieveProductVariantResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

class ProductVariantNetwork() : IProductVariantNetwork {
    companion object {
        private const val TAG = "ProductVariantNetwork"
        fun shared(): ProductVariantNetwork = SeldaroKoin.get()
    }

    /**
     * onResult runs exactly once per call. It is null for a blank body, a non-2xx status or any
     * thrown error, so callers cannot tell these cases apart.
     */
    override suspend fun retrieveVariants(
        request: RetrieveProductVariantRequest?,
        onResult: (RetrieveProductVariantResponse?) -> Unit
    ) {
        // Both operations post to the same path and differ only by the operation name passed here.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "RETRIEVE_VARIANT"
        )
        try {
            // A new key is made on every call, so calling this again after a failure is not tied
            // to the earlier attempt.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpStatement: HttpStatement = seldaroClient.prepareRequest(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val response = httpStatement.execute()

            // The body is read before the status is checked, so a non-2xx reply with a blank body
            // is logged as a blank body, not by its status code.
            val body = response.bodyAsText()
            if (body.isNotBlank()) {
                SeldaroLogger.d(TAG, "retrieveVariants: success")
                if (response.status.isSuccess()) {
                    val decoded: RetrieveProductVariantResponse? = json.decodeFromString(body)
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "retrieveVariants: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "retrieveVariants: blank response body")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieveVariants failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun createVariant(
        request: CreateProductVariantRequest?,
        onResult: (CreateProductVariantResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/variant/",
            "CREATE_VARIANT"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val httpStatement: HttpStatement = seldaroClient.prepareRequest(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
                method = HttpMethod.Post
            }
            val response = httpStatement.execute()

            val body = response.bodyAsText()
            if (body.isNotBlank()) {
                SeldaroLogger.d(TAG, "createVariant: success")
                if (response.status.isSuccess()) {
                    val decoded: CreateProductVariantResponse? = json.decodeFromString(body)
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "createVariant: HTTP ${response.status.value}")
                    onResult(null)
                }
            } else {
                SeldaroLogger.e(TAG, "createVariant: blank response body")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "createVariant failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Both calls decode with this shared instance, so its settings apply to both response types.
     */
    val json: Json = AppJson.json
}
