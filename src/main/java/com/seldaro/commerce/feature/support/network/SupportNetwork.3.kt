package com.seldaro.commerce.feature.support.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.model.SupportTicket
import com.seldaro.core.feature.support.network.RetrieveSupportTicketsRequest
import com.seldaro.core.feature.support.network.SupportTicketListResponse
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
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.koin.mp.KoinPlatform

/**
 * Excerpt of SupportNetwork: the part that requests the support ticket list,
 * turns the HTTP outcome into a result, and maps the reply envelope.
 * Members used here but declared in other parts of the class:
 *   private fun url(path: String): String
 *   private fun <T> Result<JsonObject>.mapEnvelope(method: String, transform: (JsonObject) -> T): Result<T>
 */
class SupportNetwork : ISupportNetwork {
    val json: Json = AppJson.json

    /**
     * Posts the list request and reduces every outcome to a Result; only coroutine cancellation
     * escapes as a thrown exception.
     */
    override suspend fun retrieveTicketsAsync(request: RetrieveSupportTicketsRequest): Result<SupportTicketListResponse> {
        val urlString = url("list")
        val wire = request.toWire()
        // A fresh key on each call, so separate invocations are never treated as the same request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "retrieveTickets"

        val result: Result<JsonObject> = try {
            val response = seldaroClient.post {
                url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(wire)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            // A failed body read wins over the status code, so even a non-2xx reply with an
            // unreadable body reports the read error.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // Checked before the blank test so an error status with an empty body goes to
                    // apiErrorForErrorBody, not empty_response.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", statusCode)
                        )
                    }
                    else -> try {
                        val obj = json.decodeFromString(JsonObject.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(obj)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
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

        return result.mapEnvelope("retrieveTickets") { obj ->
            // payload is an array of tickets; each one is remapped before decoding
            val tickets = obj["payload"]?.takeIf { it !is JsonNull }?.jsonArray?.map { el ->
                val normalized = SupportWire.remapTicketJson(el.jsonObject)
                json.decodeFromJsonElement(SupportTicket.serializer(), normalized)
            } ?: emptyList()
            SupportTicketListResponse(
                status = SupportWire.envelopeStatus(obj),
                message = SupportWire.envelopeMessage(obj),
                payload = tickets,
            )
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container on every call.
         */
        fun shared(): SupportNetwork = KoinPlatform.getKoin().get()

        /**
         * For example, ticketsPath("list") gives "tickets/list".
         */
        internal fun ticketsPath(path: String): String = "tickets/$path"
    }
}
