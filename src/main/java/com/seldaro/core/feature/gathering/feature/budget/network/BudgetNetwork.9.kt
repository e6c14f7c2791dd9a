package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class BudgetNetwork(
    private val client: HttpClient = HttpClient(),
) {
    private val json: Json = Json

    /**
     * Single POST → [E] envelope. Sends a fresh Idempotency-Key header;
     * non-2xx, blank and undecodable bodies become [ApiError] failures.
     * CancellationException is rethrown BEFORE any catch-all.
     */
    private suspend inline fun <reified B : Any, reified E : Any> postEnvelope(
        api: String,
        route: String,
        method: String,
        body: B?,
    ): Result<E> {
        // A new key is made per call, so calling this again to retry sends a different
        // Idempotency-Key.
        val idemKey = IdempotencyKey.fresh()
        val json = json
        return try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(api, route)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(body)
            }
            // Captured before the body is read so the error, blank and decode failures all report
            // the HTTP status.
            val status = response.status.value
            response.readCappedResponseBody(TAG, method).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$method: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                statusCode = status,
                            )
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<E>(raw)
                            SeldaroLogger.d(TAG, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown so the catch below does not turn cancellation into a
                            // decode_error result.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    statusCode = status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch-all, or a cancelled coroutine would get a
            // failed Result instead of stopping.
            throw e
        } catch (e: ResponseException) {
            // Only reached when the client itself throws on non-2xx; otherwise the status check
            // above handles it.
            Result.failure(apiErrorForResponseException(e, TAG, method))
        } catch (e: HttpRequestTimeoutException) {
            // Kept before the IOException catch so timeouts map to ApiError.Timeout, not Network.
            SeldaroLogger.e(TAG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    public companion object {
        private const val TAG = "BudgetNetwork"
        /**
         * Resolved from Koin on every call; this throws if Koin is not started or BudgetNetwork is
         * not registered.
         */
        public fun shared(): BudgetNetwork = KoinPlatform.getKoin().get()
    }
}
