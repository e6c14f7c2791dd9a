package com.seldaro.commerce.feature.variant.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.variant.network.CreateVariantGroupRequest
import com.seldaro.core.feature.variant.network.CreateVariantGroupResponse
import com.seldaro.core.feature.variant.network.UpdateVariantGroupRequest
import com.seldaro.core.feature.variant.network.UpdateVariantGroupResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

// Posts variant groups to the inventory API and reports the decoded result through a callback.
public class ProductVariantNetwork : IProductVariantNetwork {
    val json: Json = AppJson.json

    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): ProductVariantNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun createGroup(
        request: CreateVariantGroupRequest?,
        onResult: (CreateVariantGroupResponse?) -> Unit,
    ) {
        // Resolved outside the try, so a failure here reaches the caller and onResult is never
        // called.
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variantGroup/", "CREATE_VARIANT_GROUP")
        try {
            // A new key is made on every call, so calling this again sends a different key.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so a blank error response is logged as a blank body
            // rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "createGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "createGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A decode error lands in the catch below and yields null. An exception thrown by
            // onResult itself does too, so onResult then runs a second time with null.
            onResult(json.decodeFromString<CreateVariantGroupResponse?>(body))
        } catch (ex: Throwable) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failure through onResult(null).
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("ProductVariantNetwork", "createGroup failed: ${ex.message}", ex)
            onResult(null)
        }
    }

    override suspend fun updateGroup(
        request: UpdateVariantGroupRequest?,
        onResult: (UpdateVariantGroupResponse?) -> Unit,
    ) {
        // Resolved outside the try, as in createGroup.
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/variantGroup/", "UPDATE_VARIANT_GROUP")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = getSeldaroClient()
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: blank response body")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductVariantNetwork", "updateGroup: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductVariantNetwork", "updateGroup: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateVariantGroupResponse?>(body))
        } catch (ex: Throwable) {
            // As in createGroup, cancellation is rethrown rather than reported as a null result.
            if (ex is CancellationException) throw ex
            SeldaroLogger.e("ProductVariantNetwork", "updateGroup failed: ${ex.message}", ex)
            onResult(null)
        }
    }

}
