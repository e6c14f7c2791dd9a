package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.AddTicketCommentRequest
import com.seldaro.core.feature.support.network.TicketCommentResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.koin.mp.KoinPlatform

class SupportNetwork : ISupportNetwork {

    val json: Json = AppJson.json

    suspend override fun addCommentAsync(
        request: AddTicketCommentRequest,
    ): Result<TicketCommentResponse> {
        // The ticket id travels in the path, so it is left out of the body.
        val wire = WireCreateCommentRequest(
            body = request.body,
            isInternal = request.isInternal,
            attachments = request.attachments,
        )
        val endpoint = url("${request.ticketId}/comments/create")
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "addComment"
        val decoder = json
        val raw: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val status = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<JsonObject>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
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
        // The body above is parsed only as a generic JsonObject; the typed TicketCommentResponse
        // decode happens here.
        return raw.mapEnvelope("addComment") { obj ->
            json.decodeFromJsonElement<TicketCommentResponse>(obj)
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container.
         */
        fun shared(): SupportNetwork = KoinPlatform.getKoin().get()

        /**
         * Base path for ticket endpoints: every endpoint helper composes a
         * child path off `tickets`.
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }
}
