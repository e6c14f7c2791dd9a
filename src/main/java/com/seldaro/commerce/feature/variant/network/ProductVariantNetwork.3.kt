package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.DeleteProductVariantRequest
import com.seldaro.core.feature.variant.network.DeleteProductVariantResponse
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupRequest
import com.seldaro.core.feature.variant.network.RetrieveVariantGroupResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * [IProductVariantNetwork] over Ktor and kotlinx.serialization via the shared [seldaroClient].
 * Each call POSTs JSON with a fresh Idempotency-Key; the callback gets null on a blank body,
 * a non-success status or any failure other than cancellation, which is rethrown.
 */
class ProductVariantNetwork : IProductVariantNetwork {

    companion object {
        /** Resolves the instance from the DI root scope. */
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    val json: Json = AppJson.json

    /** POST {base}/api/inventory/variant/ with a fresh Idempotency-Key. */
    override suspend fun deleteVariant(
        request: DeleteProductVariantRequest?,
        onResult: (DeleteProductVariantResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure here reaches the caller as an exception and
        // onResult is not called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variant/", "DELETE_VARIANT")
        try {
            // A new key per invocation, so repeating a call never reuses one.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }   // setBody(T?) overload handles a null (absent) request body
            val bodyText = response.bodyAsText()
            // Checked before the status, so an error response with an empty body is logged as
            // blank rather than with its HTTP code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "deleteVariant: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "deleteVariant: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a literal "null" body decode to null instead of
            // throwing; malformed JSON still throws and ends in onResult(null).
            onResult(
                json.decodeFromString(
                    DeleteProductVariantResponse.serializer().nullable,
                    bodyText
                )
            )
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch so coroutine cancellation propagates to the
            // caller instead of being reported as a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ProductVariantNetwork", "deleteVariant failed: ${t.message}", t)
            onResult(null)
        }
    }

    /** POST {base}/api/inventory/variantGroup/ with a fresh Idempotency-Key. */
    override suspend fun retrieveGroups(
        request: RetrieveVariantGroupRequest?,
        onResult: (RetrieveVariantGroupResponse?) -> Unit
    ) {
        // Resolved outside the try, so a failure here reaches the caller as an exception and
        // onResult is not called.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/variantGroup/", "RETRIEVE_VARIANT_GROUP")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }   // setBody(T?) overload handles a null (absent) request body
            val bodyText = response.bodyAsText()
            // Checked before the status, so an error response with an empty body is logged as
            // blank rather than with its HTTP code.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "retrieveGroups: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(
                json.decodeFromString(
                    RetrieveVariantGroupResponse.serializer().nullable,
                    bodyText
                )
            )
        } catch (e: CancellationException) {
            // Same reason as in deleteVariant: cancellation must not become a null result.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e("ProductVariantNetwork", "retrieveGroups failed: ${t.message}", t)
            onResult(null)
        }
    }

}
