package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
 * Thin Gathering API client.
 */
class GatheringNetwork(private val json: Json) {

    /**
     * Posts a join request.
     *
     * Reads the body as bounded plain text first, then decodes manually so that ANY decode failure
     * (a 2xx body that doesn't match the schema) becomes a reported `Result.failure` instead of
     * crashing.
     *
     * Cancellation hygiene: `CancellationException` is explicitly rethrown before the generic
     * `Throwable` catch so structured concurrency is preserved — if the calling coroutine is
     * cancelled during a request, the cancellation must propagate rather than being swallowed and
     * surfaced as a `Result.failure`.
     */
    suspend fun joinAsync(request: JoinGatheringRequest): Result<GatheringResponse> {
        // Each call draws its own key, so calling again is a separate request. A null key leaves
        // the header off.
        val normalizedKey = IdempotencyKey.fresh()
        val op = "join"
        try {
            val response = getClient().post(route("/join")) {
                contentType(ContentType.Application.Json)
                if (normalizedKey != null) header("Idempotency-Key", normalizedKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body text. A failed or over-limit read returns its own failure.
            val text = response.readCappedResponseBody(
                "GatheringNetwork", op,
            ).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("GatheringNetwork", "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A blank 2xx body gets its own empty_response code instead of a decode_error.
            if (text.isBlank()) {
                SeldaroLogger.e("GatheringNetwork", "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = status),
                )
            }
            // Only decoding runs in this inner try, so a decode failure keeps the real HTTP status
            // code.
            return try {
                val resp = json.decodeFromString(GatheringResponse.serializer(), text)
                SeldaroLogger.d("GatheringNetwork", "$op: success")
                Result.success(resp)
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Exception) {
                SeldaroLogger.e("GatheringNetwork", "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        statusCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException("GatheringNetwork", op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(apiErrorMessage = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e("GatheringNetwork", "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (t: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "$op failed: ${t.message}", t)
            return Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
        }
    }
    companion object {
        /**
         * Shared graph accessor. Resolves the Koin-provided singleton from the root scope.
         */
        fun shared(): GatheringNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<GatheringNetwork>()
    }
}
