package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.model.TicketComment
import com.seldaro.core.feature.support.network.RetrieveTicketCommentsRequest
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.feature.support.network.TicketCommentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.koin.mp.KoinPlatform

class SupportNetwork : ISupportNetwork {
    companion object {
        // Resolves the shared instance from the root Koin scope.
        fun shared(): SupportNetwork =
            KoinPlatform.getKoin().get<SupportNetwork>()

        /**
         * For example, "42/comments" becomes "tickets/42/comments".
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    private val json: Json =
        AppJson.json

    // Maps an add-comment envelope; a missing or null `payload` yields no comment.
    private fun commentResponseOf(obj: JsonObject): TicketCommentResponse {
        val comment = obj["payload"]
            ?.takeUnless { it is JsonNull }
            ?.let { json.decodeFromJsonElement<TicketComment>(it.jsonObject) }
        return TicketCommentResponse(
            SupportWire.envelopeStatus(obj),
            SupportWire.envelopeMessage(obj),
            comment,
        )
    }

    // Fetches a ticket's comments; transport, HTTP and decode failures are returned as ApiError failures.
    override suspend fun retrieveCommentsAsync(request: RetrieveTicketCommentsRequest): Result<TicketCommentListResponse> {
        val tag = "SupportNetwork"
        val method = "retrieveComments"
        val json = this.json
        val result: Result<JsonObject> = try {
            val response = seldaroClient.get(url("${request.ticketId}/comments"))
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, method)
            // A failure while reading the body is returned unchanged, before the HTTP status is
            // looked at.
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // goes through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val obj = json.decodeFromString<JsonObject>(body)
                        SeldaroLogger.d(tag, "$method: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A missing or JSON-null `payload` gives an empty comment list rather than a failure.
        return result.mapEnvelope("retrieveComments") { obj ->
            val comments = obj["payload"]
                ?.takeUnless { it is JsonNull }
                ?.let { json.decodeFromJsonElement<List<TicketComment>>(it) }
                .orEmpty()
            TicketCommentListResponse(
                SupportWire.envelopeStatus(obj),
                SupportWire.envelopeMessage(obj),
                comments,
            )
        }
    }
}
