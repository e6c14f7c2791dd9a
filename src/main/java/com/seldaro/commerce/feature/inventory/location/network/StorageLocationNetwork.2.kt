package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform
import java.util.concurrent.CancellationException

/**
 * Each call reports through onResult exactly once: the decoded payload, or null on a blank body, a
 * non-2xx status or any error. Only cancellation escapes as an exception.
 */
internal class StorageLocationNetwork: BaseNetwork(), IStorageLocationNetwork {
    override suspend fun delete(
        request: DeleteStorageLocationRequest?,
        onResult: (response: DeleteStorageLocationResponse?) -> Unit
    ) {
        val logTag = "StorageLocationNetwork"
        // The base path is the same for both operations. The second argument selects the action.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "delete")
        try {
            // Per-call idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    // The key is made inside this call, so calling delete again sends a different
                    // key.
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)

                }
            val responseBody = httpResponse.bodyAsText()
            when {
                responseBody.isBlank() -> {
                    SeldaroLogger.e(logTag, "delete: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(logTag, "delete: success")

                    // Checked before decoding so an error body is never parsed as a response. A
                    // blank body is handled first, whatever its status.
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "delete: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    val decoder = decoder
                    // A malformed body throws here and is reported as null by the catch below.
                    val resposePayload = decoder.decodeFromString<DeleteStorageLocationResponse?>(responseBody)

                    onResult(resposePayload)
                }
            }
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation propagates to the caller instead of being logged
            // and reported as a failed delete.
            if (e is CancellationException) throw e
            SeldaroLogger.e(logTag, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun retrieve(
        request: RetrieveStorageLocationRequest?,
        onResult: (response: RetrieveStorageLocationResponse?) -> Unit
    ) {
        val logTag = "StorageLocationNetwork"
        // Retrieval is also sent as a JSON POST, with the request in the body.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
        try {
            // Per-call idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)

                }
            val responseBody = httpResponse.bodyAsText()
            when {
                responseBody.isBlank() -> {
                    SeldaroLogger.e(logTag, "retrieve: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(logTag, "retrieve: success")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "retrieve: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    val decoder = decoder
                    val resposePayload = decoder.decodeFromString<RetrieveStorageLocationResponse?>(responseBody)

                    onResult(resposePayload)
                }
            }
        } catch (e: Throwable) {
            // Same as in delete: cancellation must not be reported as a null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e(logTag, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    internal companion object  {
        fun shared() =
            with(SeldaroKoin) { KoinPlatform.getKoin().get<StorageLocationNetwork>() }
    }
}
