package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Client for the gathering checklist REST endpoints.
 */
class ChecklistNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        private const val TAG = "ChecklistNetwork"

        /**
         * Resolved from the global Koin container, so Koin must be started with a ChecklistNetwork
         * binding.
         */
        fun shared(): ChecklistNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun toggleAsync(request: ToggleChecklistItemRequest): Result<ChecklistItemResponse> {
        // A new key is made on every call, so calling toggleAsync again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<ChecklistItemResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/toggle")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val rawStatusCode = response.status.value
            // A failed body read is returned as is, without further mapping.
            response.readCappedResponseBody(TAG, "toggle").fold(
                onSuccess = { responseBody ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "toggle: HTTP error ($rawStatusCode)")
                        Result.failure(apiErrorForErrorBody(rawStatusCode, responseBody))
                    } else if (responseBody.isBlank()) {
                        SeldaroLogger.e(TAG, "toggle: blank response body")
                        Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = rawStatusCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString<ChecklistItemResponse>(responseBody)
                            SeldaroLogger.d(TAG, "toggle: success")
                            Result.success(decoded)
                        } catch (cancellation: CancellationException) {
                            // Rethrown so coroutine cancellation propagates instead of becoming a
                            // decode_error failure.
                            throw cancellation
                        } catch (firstPassException: Exception) {
                            SeldaroLogger.e(TAG, "toggle: 2xx body failed to decode: ${firstPassException.message}", firstPassException)
                            Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${firstPassException.message}", statusCode = rawStatusCode))
                        }
                    }
                },
                onFailure = { readError -> Result.failure(readError) },
            )
        } catch (cancellation: CancellationException) {
            // Must stay ahead of the Throwable catch, or cancellation would be reported as a
            // network_error.
            throw cancellation
        } catch (throwable: ResponseException) {
            Result.failure(apiErrorForResponseException(throwable, TAG, "toggle"))
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "toggle timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "toggle I/O error: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                )
            )
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "toggle failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                )
            )
        }
        // Every result passes through the envelope check, including decoded 2xx bodies. The body's
        // status is handed over, and a blank message is passed as null.
        return result.failOnErrorEnvelope(
            logTag = TAG,
            op = "toggle",
            statusOf = { it.status },
            messageOf = { it.message.takeIf(String::isNotBlank) },
        )
    }
}
