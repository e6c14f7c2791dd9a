package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class StorageLocationNetwork: BaseNetwork(), IStorageLocationNetwork {
    companion object {
        fun shared(): StorageLocationNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get()
        }
    }
    private val json = AppJson.json

    /**
     * Lists storage locations of a zone and maps the outcome (success, HTTP error,
     * decode error, timeout, I/O or other failure) to a [Result].
     */
    override suspend fun listByZoneAsync(
        request: RetrieveStorageLocationsByZoneRequest
    ): Result<RetrieveStorageLocationsResponse> {
        val logTag = "StorageLocationNetwork"
        val op = "listByZone"
        // A new key is made on each call, so two calls never share one; it is created before the
        // try so one request carries one key.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()
            val baseUrl =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/",
                    "list-by-zone"
                )
            val response = client.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be parsed by
            // apiErrorForErrorBody; a read failure returns from the whole function.
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A blank 2xx body is reported as empty_response, not as a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures get their own catch so they keep the HTTP status and are not
            // reported as network errors.
            try {
                json.decodeFromString(
                    RetrieveStorageLocationsResponse.serializer(), text
                ).let {
                SeldaroLogger.d(logTag, "$op: success")
                    Result.success(it)
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}
