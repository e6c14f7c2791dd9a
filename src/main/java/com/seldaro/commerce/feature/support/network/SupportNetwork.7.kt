package com.seldaro.commerce.feature.support.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.CloseSupportTicketRequest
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

public class SupportNetwork : ISupportNetwork {

    public val json: Json = AppJson.json

    override suspend fun closeTicketAsync(
        request: CloseSupportTicketRequest,
    ): Result<SupportTicketResponse> {
        val op = "closeTicket"
        val endpoint = url("${request.id}/close")
        val body = WireChangeStatusRequest()
        // A new key is generated on every call, so two calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        // Every outcome except coroutine cancellation becomes a Result, so callers never see a
        // thrown exception from this call.
        val result: Result<JsonObject> = try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            // The body is read before the status is checked so error replies can be mapped from
            // their text; a failed read takes precedence over the status.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val text = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // reports the HTTP error rather than "empty_response".
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        // Only the top-level shape is checked here: a JSON array or scalar body
                        // fails as "decode_error", and ticket fields are mapped later by
                        // mapTicketEnvelope.
                        val decoded = json.decodeFromString(JsonObject.serializer(), text)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: " + e.message,
                                status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
        return result.mapTicketEnvelope("closeTicket")
    }

    public companion object {
        public fun shared(): SupportNetwork = SeldaroKoin.get()

        internal fun ticketsPath(path: String): String = "tickets/$path"
    }
}
