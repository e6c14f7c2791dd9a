package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class GatheringNetwork(private val json: Json) {

    /**
     * Failures come back as ApiError results; only cancellation is thrown.
     */
    public suspend fun statsAsync(gatheringId: String): Result<GatheringStatsResponse> {
        val tag = "GatheringNetwork"
        val operation = "stats"
        val result: Result<GatheringStatsResponse> = try {
            val client = getClient()
            val endpoint = route("/stats")
            val request = RetrieveByIdRequest(gatheringId)
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read wins over the status, so even an HTTP error reports the read
            // failure.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // Checked before the blank test, so an empty error body still goes through
                    // apiErrorForErrorBody.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    // A blank 2xx gets its own "empty_response" code instead of reaching the
                    // decoder as a decode_error.
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        val decoded = json.decodeFromString<GatheringStatsResponse>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of being reported
                        // as a decode error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the broader catches below, or cancelling the caller would turn
            // into a Network failure.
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
        // Runs on successes too, so a decoded 2xx body can still become a failure through its
        // status and message fields.
        return failOnErrorEnvelope(result, "GatheringNetwork", "stats", { it.status }, { it.message })
    }

    public companion object {
        /** Shared gathering HTTP client, resolved from Koin. */
        public fun shared(): GatheringNetwork {
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<GatheringNetwork>()
        }
    }
}
