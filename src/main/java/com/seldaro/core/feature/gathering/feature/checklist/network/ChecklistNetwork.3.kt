package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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

class ChecklistNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    /**
     * Returns every failure as a Result; only coroutine cancellation escapes as an exception.
     */
    suspend fun createAsync(request: CreateChecklistItemRequest): Result<ChecklistItemResponse> {
        // The Idempotency-Key is minted once per call.
        val key = IdempotencyKey.fresh()
        val result: Result<ChecklistItemResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/create")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, "create")
            // A failed body read wins over the status check, so an unreadable error body surfaces
            // the read error, not an HTTP error.
            val bodyError = body.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val text = body.getOrThrow()
                // Status is checked before blankness, so a blank non-2xx body goes through
                // apiErrorForErrorBody rather than empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(TAG, "create: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that fails to decode is returned as a typed
                    // Server(decode_error) failure instead of being thrown.
                    try {
                        Result.success(json.decodeFromString<ChecklistItemResponse>(text).also {
                            SeldaroLogger.d(TAG, "create: success")
                        })
                    } catch (error: CancellationException) {
                        // Rethrown so cancellation propagates instead of becoming a decode_error
                        // failure; must stay ahead of the Exception catch.
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${error.message}", error)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status),
                        )
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown before the Throwable catch so a cancelled caller is not handed a
            // network_error result.
            throw error
        } catch (throwable: ResponseException) {
            Result.failure(
                apiErrorForResponseException(throwable, TAG, "create"),
            )
        } catch (throwable: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${throwable.message}", throwable)
            Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
        } catch (throwable: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${throwable.message}", throwable)
            Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
        } catch (throwable: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${throwable.message}", throwable)
            Result.failure(
                ApiError.Network("network_error", throwable.message ?: "Network request failed", throwable),
            )
        }
        // A 2xx that carries a populated status/message body is treated as a failure envelope.
        return result.failOnErrorEnvelope(TAG, "create", { it.status }, { it.message.takeIf(String::isNotBlank) })
    }

    companion object {
        private const val TAG = "ChecklistNetwork"

        /**
         * Resolved from the Koin container on each call.
         */
        fun shared(): ChecklistNetwork = SeldaroKoin.get()
    }
}
