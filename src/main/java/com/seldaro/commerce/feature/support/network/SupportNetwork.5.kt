package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.AssignSupportTicketRequest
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.koin.mp.KoinPlatform

class SupportNetwork : ISupportNetwork {

    companion object {
        /** Resolves the shared instance from the Koin root scope. */
        fun shared(): SupportNetwork = KoinPlatform.getKoin().get()

        /**
         * For example, "42/assign" becomes "tickets/42/assign".
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    val json: Json = AppJson.json

    /**
     * Assigns a support ticket. Every failure (HTTP error, blank or undecodable
     * body, timeout, I/O, anything else) is turned into a failed [Result].
     */
    override suspend fun assignTicketAsync(
        request: AssignSupportTicketRequest
    ): Result<SupportTicketResponse> {
        val method = "assignTicket"
        val url = url(request.id + "/assign")
        val body = WireAssignTicketRequest(request.assignedTo)
        // One key per call, so sending this request again through a new call gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val json = this.json
        val envelope: Result<JsonObject> = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            // Captured once so every error built below carries the HTTP status code.
            val status = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // Only a JSON object is accepted; a well-formed array or primitive
                            // body still ends as decode_error.
                            val payload = json.decodeFromString<JsonObject>(text)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(payload)
                        } catch (exception: CancellationException) {
                            // Same rule inside the decode block: its Exception catch must not
                            // absorb cancellation.
                            throw exception
                        } catch (exception: Exception) {
                            SeldaroLogger.e(
                                tag,
                                "$method: 2xx body failed to decode: ${exception.message}",
                                exception,
                            )
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${exception.message}",
                                    status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (exception: CancellationException) {
            // Rethrown ahead of the broader catches so coroutine cancellation propagates instead
            // of becoming a failed Result; the Throwable catch below would otherwise swallow it.
            throw exception
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, tag, method))
        } catch (exception: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(
                    message = exception.message ?: "Request timed out",
                    cause = exception,
                )
            )
        } catch (exception: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network("network_error", exception.message ?: "Network I/O error", exception)
            )
        } catch (exception: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network("network_error", exception.message ?: "Network request failed", exception)
            )
        }
        return envelope.mapTicketEnvelope("assignTicket")
    }
}
