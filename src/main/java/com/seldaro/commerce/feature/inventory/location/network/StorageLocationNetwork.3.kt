package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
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
import org.koin.mp.KoinPlatform

/**
 * Posts storage-location list requests and reports the decoded response, or null on any failure,
 * through the callback.
 */
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    override suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        // This runs outside the try, so if it throws, the exception reaches the caller and
        // onResult is never called.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/storage-location/", "list-by-warehouse")

        try {
            // ✅ 1. Auto-generate Idempotency Key
            val idempotencyKey = IdempotencyKey.fresh()

            // ✅ 2. Apply header and JSON body
            val response: HttpResponse =
                getSeldaroClient().post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseString = response.bodyAsText()

            // A blank body gives null whatever the HTTP status, because it is checked before the
            // status.
            if (responseString.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByWarehouse: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A JSON null body decodes to null and is passed to onResult unchanged.
            val typedValue =
                getDecoder().decodeFromString<RetrieveStorageLocationsResponse?>(
                    responseString
                )

            onResult(typedValue)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse failed: ${e.message}", e)
            onResult(null)
        }
    }

    override suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/storage-location/", "list-by-zone")

        try {
            // ✅ 1. Auto-generate Idempotency Key
            val idempotencyKey = IdempotencyKey.fresh()

            // ✅ 2. Apply header and JSON body
            val response: HttpResponse =
                getSeldaroClient().post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseString = response.bodyAsText()

            if (responseString.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByZone: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByZone: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByZone: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val typedValue =
                getDecoder().decodeFromString<RetrieveStorageLocationsResponse?>(
                    responseString
                )

            onResult(typedValue)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("StorageLocationNetwork", "listByZone failed: ${e.message}", e)
            onResult(null)
        }
    }

    companion object {
        /**
         * Resolved from Koin, so a StorageLocationNetwork definition must be registered before
         * this is called.
         */
        fun shared(): StorageLocationNetwork = KoinPlatform.getKoin().get()
    }
}
