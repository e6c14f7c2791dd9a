package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdRequest
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

class BusinessNetwork(
    private val client: HttpClient = PlatformNetworkClient.client,
    private val mockNetwork: MockNetworkService = MockNetworkService
) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /**
         * Needs Koin started with a BusinessNetwork definition.
         */
        fun shared(): BusinessNetwork = KoinPlatform.getKoin().get()
    }

    // ── Delete ─────────────────────────────────────────────────────────────

    /**
     * Sends the delete request, reads the response and maps every outcome to a Result;
     * succeeds with true only when the server reports status "SUCCESS".
     */
    override suspend fun deleteAsync(id: String): Result<Boolean> {
        val tag = "BusinessNetwork"
        val json = decoder
        val operation = "delete"
        val result: Result<DeleteBusinessResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "DELETE_BUSINESS")
            ) {
                contentType(ContentType.Application.Json)
                // Each call generates a new key, so calling again is not a replay of the same
                // request.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(IdRequest(id))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val failure = bodyResult.exceptionOrNull()
            // A failed body read takes precedence over the HTTP status, so even an error status
            // reports the read failure.
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<DeleteBusinessResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Without this, the Exception catch below would turn cancellation during
                        // decoding into a decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch-all so coroutine cancellation propagates
            // instead of being reported as a network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Any decoded status other than "SUCCESS" gives success(false), not a failure; earlier
        // failures pass through unchanged.
        return result.map { it.status == "SUCCESS" }
    }
}
