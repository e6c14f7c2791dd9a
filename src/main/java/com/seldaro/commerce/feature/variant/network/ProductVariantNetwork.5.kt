package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.variant.network.DeleteVariantGroupRequest
import com.seldaro.core.feature.variant.network.DeleteVariantGroupResponse
import com.seldaro.core.feature.variant.network.SubmitVariantRequest
import com.seldaro.core.feature.variant.network.SubmitVariantResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Default [IProductVariantNetwork] backed by the shared Ktor client.
 *
 * Endpoints:
 *
 *   POST /api/inventory/variant
 *   POST /api/inventory/variantGroup/   — used for both update and delete.
 */
class ProductVariantNetwork : IProductVariantNetwork {

    val json: Json = AppJson.json

    companion object {
        /**
         * Resolves the instance registered in Koin rather than constructing one.
         */
        fun shared(): ProductVariantNetwork = SeldaroKoin.get()
    }

    /**
     * Apart from cancellation, every path calls onResult exactly once. Blank body, non-2xx status,
     * decode failure and transport errors all arrive as null.
     */
    override suspend fun submitVariant(
        request: SubmitVariantRequest?,
        onResult: (SubmitVariantResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                endpoint = "/api/inventory/variant",
                nameSpace = "PRODUCT_VARIANT_NAMESPACE",
            )
            // A new key is drawn on every call. A caller that retries by calling again sends a
            // different key than the first attempt.
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val resp = statement.execute()
            val text = resp.bodyAsText()
            // Blank is checked before status, so an error response with an empty body is logged as
            // blank, not as its HTTP code. The caller sees null either way.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "submitVariant: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "submitVariant: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "submitVariant: HTTP ${resp.status.value}")
                onResult(null); return
            }
            // The nullable serializer turns a literal JSON null body into a null result rather
            // than an error. Malformed JSON throws and is caught below, so it also ends as
            // onResult(null).
            onResult(json.decodeFromString(SubmitVariantResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            // Cancellation is rethrown so the calling coroutine stops. Without this, the broad
            // Throwable catch would swallow it and report a cancelled call as a null result.
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "submitVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun updateVariantGroup(
        request: UpdateVariantGroupRequest?,
        onResult: (UpdateVariantGroupResponse?) -> Unit,
    ) {
        try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                endpoint = "/api/inventory/variantGroup/",
                nameSpace = "UPDATE_VARIANT_GROUP",
            )
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val resp = statement.execute()
            val text = resp.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariantGroup: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateVariantGroup: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateVariantGroup: HTTP ${resp.status.value}")
                onResult(null); return
            }
            onResult(json.decodeFromString(UpdateVariantGroupResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "updateVariantGroup failed: ${t.message}", t)
            onResult(null)
        }
    }

    override suspend fun deleteGroup(
        request: DeleteVariantGroupRequest?,
        onResult: (DeleteVariantGroupResponse?) -> Unit,
    ) {
        // The URL is resolved outside the try here. If resolution throws, the exception reaches
        // the caller and onResult is never called. The other two methods report that case as null
        // instead.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(
            endpoint = "/api/inventory/variantGroup/",
            nameSpace = "DELETE_VARIANT_GROUP",
        )
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement: HttpStatement = client.preparePost {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val resp = statement.execute()
            val text = resp.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteGroup: blank response body")
                onResult(null); return
            }
            SeldaroLogger.d("ProductVariantNetwork", "deleteGroup: success")
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteGroup: HTTP ${resp.status.value}")
                onResult(null); return
            }
            onResult(json.decodeFromString(DeleteVariantGroupResponse.serializer().nullable, text))
        } catch (t: Throwable) {
            if (t is kotlinx.coroutines.CancellationException) throw t
            SeldaroLogger.e("ProductVariantNetwork", "deleteGroup failed: ${t.message}", t)
            onResult(null)
        }
    }

}
