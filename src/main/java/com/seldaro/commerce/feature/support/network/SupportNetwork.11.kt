package com.seldaro.commerce.feature.support.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.model.TicketComment
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.TicketCommentListResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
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
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class SupportNetwork : ISupportNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): SupportNetwork = SeldaroKoin.get<SupportNetwork>()

        /** `"tickets/$path"` */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    private fun parseCommentsEnvelope(obj: JsonObject): TicketCommentListResponse {
        // A missing or JsonNull payload yields an empty list. A payload that is not an array, or
        // an element that is not an object, throws.
        val commentsArray = obj["payload"]
            ?.takeIf { it !is JsonNull }
            ?.jsonArray
        val comments = commentsArray?.map { element ->
            json.decodeFromJsonElement(TicketComment.serializer(), element.jsonObject)
        } ?: emptyList()

        return TicketCommentListResponse(
            status = SupportWire.envelopeStatus(obj),
            message = SupportWire.envelopeMessage(obj),
            payload = comments,
        )
    }

    /**
     * POST envelope: read raw body, decode as [JsonObject]. Non-2xx → `ApiError`. Blank 2xx → server error.
     */
    private suspend inline fun <reified B> postEnvelope(
        method: String,
        apiRoute: String,
        body: B,
    ): Result<JsonObject> {
        // One key per postEnvelope call, made before the try so every path of this call sends the
        // same value in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()

            client
                .post(apiRoute) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // B is reified so setBody keeps the static type that JSON serialization needs.
                    setBody(body)
                }
                .run {
                    val responseStatus = status.value
                    // The body is read before the status check so that non-2xx bodies can be
                    // turned into an ApiError. A read failure is returned unchanged.
                    val rawBody = readCappedResponseBody(this, "SupportNetwork", method).getOrElse {
                        // This return leaves postEnvelope itself, not just the run block, because
                        // both are inline.
                        return Result.failure(it)
                    }

                    if (!status.isSuccess()) {
                        SeldaroLogger.e("SupportNetwork", "$method: HTTP error ($responseStatus)")
                        return Result.failure(apiErrorForErrorBody(responseStatus, rawBody))
                    }

                    // A blank 2xx body is reported as "empty_response" rather than reaching the
                    // decoder as a "decode_error".
                    if (rawBody.isBlank()) {
                        SeldaroLogger.e("SupportNetwork", "$method: blank response body")
                        return Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                httpStatus = responseStatus,
                            ),
                        )
                    }

                    try {
                        val element = json.decodeFromString<JsonObject>(rawBody)
                        SeldaroLogger.d("SupportNetwork", "$method: success")
                        Result.success(element)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        SeldaroLogger.e("SupportNetwork", "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpStatus = responseStatus,
                            ),
                        )
                    }
                }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Reached only when the client itself throws on a non-2xx status. Otherwise the status
            // check above maps the error body.
            Result.failure(apiErrorForResponseException(e, "SupportNetwork", method))
        } catch (e: HttpRequestTimeoutException) {
            // This catch comes before the IOException one because Ktor's
            // HttpRequestTimeoutException is an IOException. Swapped, timeouts would come back as
            // ApiError.Network.
            val msg = "$method timed out: ${e.message}"
            SeldaroLogger.e("SupportNetwork", msg, e)
            Result.failure(
                ApiError.Timeout(detail = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            val msg = "$method I/O error: ${e.message}"
            SeldaroLogger.e("SupportNetwork", msg, e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("SupportNetwork", "$method failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    private fun <T> Result<JsonObject>.mapEnvelope(
        method: String,
        transform: (JsonObject) -> T,
    ): Result<T> {
        if (this.isFailure) {
            // An upstream failure passes through as the same exception, retyped to Result<T>.
            return Result.failure(this.exceptionOrNull()!!)
        }
        val result = this
        // runCatching turns envelope failures and transform decoding errors into Result.failure.
        return runCatching {
            val obj = result.getOrThrow()
            if (!SupportWire.isSuccessEnvelope(obj)) {
                val status = SupportWire.envelopeStatus(obj)
                SeldaroLogger.e("SupportNetwork", "$method: server reported failure (status=$status)")
                val serverMessage = SupportWire.envelopeMessage(obj)
                // The HTTP call succeeded but the envelope reports failure, so httpStatus is fixed
                // at 200. A blank server message falls back to one naming the status.
                throw ApiError.Server(
                    code = "server_reported_error",
                    message = serverMessage.ifBlank { "Server reported failure (status=$status)" },
                    httpStatus = 200,
                )
            }
            transform(obj)
        }
    }

    /**
     * A missing or JsonNull payload gives a null ticket. Ticket JSON goes through remapTicketJson
     * before it is decoded.
     */
    private fun Result<JsonObject>.mapTicketEnvelope(
        method: String,
    ): Result<SupportTicketResponse> =
        mapEnvelope(method) { obj ->
            val payload = obj["payload"]
                ?.takeIf { it !is JsonNull }
                ?.jsonObject
                ?.let { ticketJson ->
                    json.decodeFromJsonElement(
                        SupportTicket.serializer(),
                        SupportWire.remapTicketJson(ticketJson),
                    )
                }
            SupportTicketResponse(
                status = SupportWire.envelopeStatus(obj),
                message = SupportWire.envelopeMessage(obj),
                payload = payload,
            )
        }

}
