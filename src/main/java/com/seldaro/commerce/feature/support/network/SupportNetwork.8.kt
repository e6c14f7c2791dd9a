package com.seldaro.commerce.feature.support.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.support.network.ReopenSupportTicketRequest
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
import io.ktor.client.request.HttpRequestBuilder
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

// Declared in other parts of this class:
//   fun getJson(): Json
//   private fun url(path: String): String
//   private fun Result<Any?>.mapTicketEnvelope(method: String): Result<SupportTicketResponse>
public class SupportNetwork : ISupportNetwork {

    private val json: Json = AppJson.json

    public companion object {
        public fun shared(): SupportNetwork = SeldaroKoin.get<SupportNetwork>()

        internal fun ticketsPath(path: String): String = "tickets/$path"
    }

    public override suspend fun reopenTicketAsync(request: ReopenSupportTicketRequest): Result<SupportTicketResponse> {
        // POST {id}/reopen with an empty status-change body.
        val endpoint = url("${request.id}/reopen")
        val body = WireChangeStatusRequest()
        // A new key is generated on every call, so a retried delivery of this one request carries
        // the same key, but a second call to this method does not.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "SupportNetwork"
        val method = "reopenTicket"
        val raw: Result<JsonObject> = try {
            val builder = HttpRequestBuilder().apply {
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val response: HttpResponse = seldaroClient.post(builder)
            val status = response.status.value
            readCappedResponseBody(response, tag, method).fold(
                onSuccess = { text ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, text))
                    } else if (text.isBlank()) {
                        SeldaroLogger.e(tag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString(JsonObject.serializer(), text)
                            SeldaroLogger.d(tag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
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
        return raw.mapTicketEnvelope("reopenTicket")
    }
}
