package com.seldaro.core.feature.document.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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

class DocumentNetwork(private val client: HttpClient) : BaseNetwork(client) {
    companion object {
        private const val LOG_TAG = "DocumentNetwork"

        private object Endpoint {
            const val BASE = "/api/document"
            const val TEMPLATE_DELETE = "/template/delete"
        }

        private object Operation {
            const val DELETE = "deleteTemplate"
        }
    }

    /**
     * Sends the delete-template request and maps every outcome (HTTP error, blank or
     * undecodable body, timeout, I/O and other failures) to a failed [Result].
     */
    suspend fun deleteTemplateAsync(request: DeleteDocumentTemplateRequest): Result<DocumentTemplateResponse> {
        // A new key is made on every call, so each call counts as a separate delete to the server.
        // Only the single request below sends it.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<DocumentTemplateResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(Endpoint.BASE, Endpoint.TEMPLATE_DELETE)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, LOG_TAG, Operation.DELETE).fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before the body. A non-2xx reply with an empty body
                        // still reports the HTTP status, not "empty_response".
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
                            SeldaroLogger.d(LOG_TAG, "${Operation.DELETE}: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Same reason as the outer catch: a cancelled decode must not be
                            // reported as "decode_error".
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown, not turned into a failed Result, so the coroutine still
            // cancels. It must stay ahead of the Throwable catch.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, Operation.DELETE))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every outcome, including a decoded 2xx, goes through failOnErrorEnvelope with the
        // response's status and message fields.
        return failOnErrorEnvelope(result, LOG_TAG, Operation.DELETE, { it.status }, { it.message })
    }
}
