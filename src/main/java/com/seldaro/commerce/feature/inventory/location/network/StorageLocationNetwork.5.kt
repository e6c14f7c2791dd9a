package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        /**
         * # Storage Location Network
         *
         * Resolves the StorageLocationNetwork instance from the root
         * scope of the shared Koin container.
         *
         * - Returns:`StorageLocationNetwork` instance.
         */
        fun shared(): StorageLocationNetwork {
            return KoinPlatform.getKoin().get<StorageLocationNetwork>()
        }
    }

    private val json = AppJson.json

    // ------------------------------------------------------------
    // Update storage location (POST)
    // ------------------------------------------------------------

    override suspend fun updateAsync(
        request: UpdateStorageLocationRequest
    ): Result<UpdateStorageLocationResponse> {
        val tag = "StorageLocationNetwork"
        val operation = "update"

        // The key is made once per call and sent as the Idempotency-Key header, so a second
        // updateAsync call always carries a different key.
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", operation)
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val httpCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a read failure is returned unchanged.
            val responseBodyText = readCappedResponseBody(response, tag, operation).getOrElse { err ->
                return Result.failure(err)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBodyText))
            }

            // A 2xx response with a blank body becomes empty_response, not decode_error.
            if (responseBodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }

            return try {
                val dto = json.decodeFromString(
                    UpdateStorageLocationResponse.serializer(),
                    responseBodyText
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(dto)
            } catch (decodeErr: Exception) {
                // The decode catch takes any Exception, so cancellation is rethrown here before it
                // can be reported as decode_error.
                if (decodeErr is kotlinx.coroutines.CancellationException) throw decodeErr
                SeldaroLogger.e(
                    tag,
                    "$operation: 2xx body failed to decode: ${decodeErr.message}",
                    decodeErr
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
