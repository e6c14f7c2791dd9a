package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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

// Posts storage location requests and passes the decoded result, or null, to a callback.
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        /**
         * Requires a Koin registration for this class before the first call.
         */
        fun shared(): StorageLocationNetwork = KoinPlatform.getKoin().get()
    }

    private val json: Json = AppJson.json

    override suspend fun create(
        request: CreateStorageLocationRequest?,
        onResult: (response: CreateStorageLocationResponse?) -> Unit
    ) {
        // Built outside the try, so a failure while resolving the endpoint is thrown to the caller
        // and onResult is never called.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "create")
        try {
            // A new key on every call, so calling create again is not matched to an earlier
            // attempt.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Checked before the status, so a blank error response is logged as a missing payload
            // rather than by its HTTP code.
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("StorageLocationNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as a nullable type lets a literal "null" body reach onResult as null. If
            // onResult throws here, the catch calls it a second time with null.
            onResult(decoder.decodeFromString<CreateStorageLocationResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation still reaches the caller instead of ending in
            // onResult(null); every other Throwable becomes a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StorageLocationNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun update(
        request: UpdateStorageLocationRequest?,
        onResult: (response: UpdateStorageLocationResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("StorageLocationNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString<UpdateStorageLocationResponse?>(body))
        } catch (e: Throwable) {
            // Rethrown so cancellation propagates, as in create.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StorageLocationNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

}
