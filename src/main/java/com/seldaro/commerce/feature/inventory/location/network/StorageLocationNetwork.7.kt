package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Every failure comes back as Result.failure carrying an ApiError; only cancellation is thrown to
 * the caller.
 */
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        fun shared(): StorageLocationNetwork = KoinPlatform.getKoin().get<StorageLocationNetwork>()
    }

    private val json: Json = AppJson.json

    override suspend fun retrieveAsync(
        request: RetrieveStorageLocationRequest
    ): Result<RetrieveStorageLocationResponse> {
        val TAG = "StorageLocationNetwork"
        val op = "retrieve"
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()

        return try {
            val httpResponse = getSeldaroClient().request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val statusCode = httpResponse.status.value
            // The body is read before the status check so that an error response's body can be
            // mapped to an ApiError; if the read itself fails, that failure is returned as is.
            val body = httpResponse.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // A 2xx with a blank body is reported as empty_response rather than left to fail as a
            // decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }

            val decoded = try {
                json.decodeFromString(RetrieveStorageLocationResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }
}
