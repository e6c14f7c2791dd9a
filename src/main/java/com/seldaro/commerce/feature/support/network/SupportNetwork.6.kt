package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.ResolveSupportTicketRequest
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.koin.mp.KoinPlatform

/**
 * Members declared elsewhere in this class and used here:
 *
 *     fun url(path: String): String
 *     fun Result<JsonObject>.mapTicketEnvelope(method: String): Result<SupportTicketResponse?>
 */
class SupportNetwork : ISupportNetwork {
    val json: Json = AppJson.json

    companion object {
        private const val TAG = "SupportNetwork"

        /** Resolves the shared instance from the root Koin scope. */
        fun shared(): SupportNetwork {
            return KoinPlatform.getKoin().get<SupportNetwork>()
        }

        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    override suspend fun resolveTicketAsync(request: ResolveSupportTicketRequest): Result<SupportTicketResponse?> {
        val operation = "resolveTicket"
        val endpoint = url("${request.id}/status")
        val body =
            WireChangeStatusRequest(
                status = "RESOLVED",
                resolution = request.resolution,
            )
        // One key per call, so anything that resends this request reuses it. A new call to this
        // method always gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val envelope: Result<JsonObject> =
            try {
                val response =
                    seldaroClient.post {
                        this.method = HttpMethod.Post
                        url(endpoint)
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(body)
                    }
                val status = response.status.value
                // The body is read before the status is checked so error bodies reach
                // apiErrorForErrorBody. A read failure takes precedence over the HTTP status.
                val read = readCappedResponseBody(response, TAG, operation)
                val readError = read.exceptionOrNull()
                if (readError != null) {
                    Result.failure(readError)
                } else {
                    val text = read.getOrThrow()
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            // Decoded only as a generic object; the ticket shape is handled by
                            // mapTicketEnvelope.
                            val obj = json.decodeFromString(JsonObject.serializer(), text)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(obj)
                        } catch (e: CancellationException) {
                            // Rethrown so coroutine cancellation propagates instead of becoming a
                            // decode failure; it must stay ahead of the generic Exception catch.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status),
                            )
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Same rule for the whole request: cancellation is never wrapped in a Result, and
                // this catch must precede the Throwable catch below.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, TAG, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        return envelope.mapTicketEnvelope("resolveTicket")
    }
}
