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

class DocumentNetwork(
    private val client: HttpClient,
) : BaseNetwork() {

    companion object

    /** POST `/api/document/generated/retrieve`. */
    suspend fun retrieveGeneratedAsync(
        request: RetrieveGeneratedDocumentRequest,
    ): Result<GeneratedDocumentResponse> {
        // A new key is made on every call, so two separate calls are never deduplicated against
        // each other.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "DocumentNetwork"
        val operation = "retrieveGenerated"
        val result: Result<GeneratedDocumentResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/generated/retrieve"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is passed on as it is.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        // The status is checked before blankness, so a non-2xx reply with an empty
                        // body still goes through the error-body mapping.
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        // A 2xx with only whitespace is a server failure that keeps its status
                        // code.
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<GeneratedDocumentResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown here too, or the Exception catch would turn cancellation
                            // during decoding into a decode_error.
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
            // Rethrown before the Throwable catch below so that coroutine cancellation propagates
            // instead of becoming a failure Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch so that a timeout maps to ApiError.Timeout and
            // not to a generic network error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Every other throwable becomes a Network failure, so this method only throws on
            // cancellation.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded body that carries an error envelope is turned into a failure.
        return failOnErrorEnvelope(
            result,
            "DocumentNetwork",
            "retrieveGenerated",
            { it.status },
            { it.message },
        )
    }
}
