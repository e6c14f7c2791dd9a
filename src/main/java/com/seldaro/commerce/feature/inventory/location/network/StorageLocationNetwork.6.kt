package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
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

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    /**
     * Koin throws if no StorageLocationNetwork is registered in the root scope.
     */
    companion object {
        /** Shared singleton resolved from Koin root scope. */
        fun shared(): StorageLocationNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<StorageLocationNetwork>()
    }

    // region Private

    private val json: Json = AppJson.json

    // endregion

    // region Public API

    override suspend fun deleteAsync(
        request: DeleteStorageLocationRequest,
    ): Result<DeleteStorageLocationResponse> {
        val op = "delete"
        val tag = "StorageLocationNetwork"
        // A new key is made on every call, so calling this again sends a different key and the
        // server cannot treat it as a repeat.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", op)

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error responses can feed
            // apiErrorForErrorBody; a failed read returns its error straight away.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // Guard against empty 2xx bodies.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    )
                )
            }

            // A 2xx body that fails to decode is reported as a Server error with the real status,
            // not as a network failure.
            try {
                val decoded = json.decodeFromString<DeleteStorageLocationResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    )
                )
            }
        } catch (t: CancellationException) {
            // Always re-throw: coroutine cancellation must propagate to the caller.
            throw t
        } catch (e: ResponseException) {
            // Status failures raised as exceptions by the client end up here instead of at the
            // status check.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes before IOException, which Ktor's timeout exception extends, so
            // timeouts map to ApiError.Timeout.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Deserialization failures are handled by the inner try/catch before reaching this clause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any other Throwable, Errors included, becomes a Network failure instead of escaping.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}

// endregion
