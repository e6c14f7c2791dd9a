package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertRequest
import com.seldaro.core.feature.inventory.network.DeleteRestockAlertResponse
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.UpdateRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

// Posts restock alert update/delete requests and hands the decoded response
// (or null on any failure) to the caller's callback.
class RestockAlertNetwork : BaseNetwork(), IRestockAlertNetwork {

    /**
     * Every non-cancelled outcome ends in onResult; blank bodies, non-2xx statuses, transport
     * errors and decode errors all arrive as null.
     */
    override suspend fun update(
        request: UpdateRestockAlertRequest?,
        onResult: (UpdateRestockAlertResponse?) -> Unit,
    ) {
        try {
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    prefixedDomain = ENDPOINT_FEATURE,
                    path = UPDATE,
                )
            // A new key is generated on every call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()

            val client = getSeldaroClient()
            val response =
                client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val payload = response.bodyAsText()

            // Checked before the status, so a blank body yields null whatever the HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding can throw on malformed JSON; the catch below turns that into null.
            val data = decoder.decodeFromString<UpdateRestockAlertResponse?>(payload)

            onResult(data)
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation reaches the caller instead of being reported as a
            // failed request.
            if (e is CancellationException) {
                throw e
            } else {
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override suspend fun delete(
        request: DeleteRestockAlertRequest?,
        onResult: (DeleteRestockAlertResponse?) -> Unit,
    ) {
        try {
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    prefixedDomain = ENDPOINT_FEATURE,
                    path = DELETE,
                )
            // A new key is generated on every call, so two calls never share one.
            val idempotencyKey = IdempotencyKey.fresh()

            val client = getSeldaroClient()
            val response =
                client.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val payload = response.bodyAsText()

            // Checked before the status, so a blank body yields null whatever the HTTP code.
            if (payload.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "delete: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val data = decoder.decodeFromString<DeleteRestockAlertResponse?>(payload)

            onResult(data)
        } catch (e: Throwable) {
            // Rethrown so coroutine cancellation reaches the caller instead of being reported as a
            // failed request.
            if (e is CancellationException) {
                throw e
            } else {
                SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    companion object {
        private const val TAG: String = "RestockAlertNetwork"

        private const val ENDPOINT_FEATURE: String = "/api/inventory/restock/"

        private const val UPDATE: String = "update"

        private const val DELETE: String = "delete"

        /**
         * Looks the instance up in Koin's global container on every call, so a Koin definition for
         * this class must be registered before first use.
         */
        fun shared(): RestockAlertNetwork {
            with(SeldaroKoin) {
                return KoinPlatform.getKoin().get<RestockAlertNetwork>()
            }
        }
    }
}
