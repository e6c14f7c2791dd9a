package com.seldaro.commerce.feature.support.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.SupportTicketResponse
import com.seldaro.core.feature.support.network.UpdateSupportTicketRequest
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

public class SupportNetwork : ISupportNetwork {

    public val json: Json = AppJson.json

    public companion object {

        public fun shared(): SupportNetwork {
            // Touching SeldaroKoin initialises that object before the root-scope lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get<SupportNetwork>()
        }

        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    /**
     * Posts the ticket update with a fresh idempotency key, decodes the body as a
     * [JsonObject] and maps the envelope to a [SupportTicketResponse].
     */
    override suspend fun updateTicketAsync(request: UpdateSupportTicketRequest): Result<SupportTicketResponse> {
        val fullUrl = url("${request.id}/update")
        val body = request.toWire()
        // One key per call. The same request sent through a later call gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val operation = "updateTicket"
        val json = this.json
        val result: Result<JsonObject> = try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(fullUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val status = response.status.value
            // The body is read before the status is checked, so a failed or over-cap read wins
            // even on a non-2xx response.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val text = bodyResult.getOrThrow()
                // Non-2xx responses become an ApiError built from the status and the body text.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(JsonObject.serializer(), text)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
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
        return result.mapTicketEnvelope("updateTicket")
    }
}
