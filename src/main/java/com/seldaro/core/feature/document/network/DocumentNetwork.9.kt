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
import kotlinx.serialization.decodeFromString

class DocumentNetwork : BaseNetwork() {
    private val client: HttpClient

    /** POST /api/document/template/retrieve */
    suspend fun retrieveTemplateAsync(
        request: RetrieveDocumentTemplateRequest,
    ): Result<DocumentTemplateResponse> {
        // One Idempotency-Key per call, generated before the request is built.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "retrieveTemplate"
        val result: Result<DocumentTemplateResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/template/retrieve"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read is passed through unchanged and not logged here.
            readCappedResponseBody(response, SOURCE, operation).fold(
                onSuccess = { body: String ->
                    if (response.status.isSuccess()) {
                        // A blank 2xx body fails as empty_response with the HTTP status, rather
                        // than as a decode error.
                        if (body.isBlank()) {
                            SeldaroLogger.e(SOURCE, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
                                SeldaroLogger.d(SOURCE, "$operation: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(SOURCE, "$operation: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status,
                                    ),
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e(SOURCE, "$operation: HTTP error ($status)")
                        // Non-2xx bodies are still read, so the server's error payload shapes the
                        // ApiError.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Never swallow cooperative cancellation.
            throw e
        } catch (e: ResponseException) {
            // Kept apart from the I/O catches so HTTP status failures raised as exceptions map
            // like error bodies, not like network errors.
            Result.failure(apiErrorForResponseException(e, SOURCE, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(SOURCE, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(SOURCE, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Anything else becomes network_error, so only cancellation ever escapes this
            // function.
            SeldaroLogger.e(SOURCE, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        // Runs on every result, so even a decoded 2xx response can still end as a failure, judged
        // by its own status and message fields.
        return result.failOnErrorEnvelope(SOURCE, "retrieveTemplate", { it.status }, { it.message })
    }

    companion object {
        private const val SOURCE = "DocumentNetwork"
    }
}
