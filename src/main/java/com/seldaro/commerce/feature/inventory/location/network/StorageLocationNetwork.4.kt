package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Storage location network calls: create posts a storage location request and maps
 * the response, HTTP errors and failures to a Result.
 */
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): StorageLocationNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun createAsync(request: CreateStorageLocationRequest): Result<CreateStorageLocationResponse> {
        val methodName = "create"
        // A new key is made on every call, so a caller that retries by calling again sends a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val apiTag = "StorageLocationNetwork"
        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/", "create",
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read returns straight away.
            val body = readCappedResponseBody(response, apiTag, methodName).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(apiTag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body gets its own error code instead of falling through to a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(apiTag, "$methodName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try keeps a decode failure reported as a server error with the status,
            // rather than reaching the outer catch as a network error.
            return try {
                val decoded = json.decodeFromString(CreateStorageLocationResponse.serializer(), body)
                SeldaroLogger.d(apiTag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(apiTag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, apiTag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(apiTag, "$methodName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(apiTag, "$methodName I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(apiTag, "$methodName failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
