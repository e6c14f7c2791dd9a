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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

class DocumentNetwork(
    private val client: HttpClient
) : BaseNetwork() {

    companion object {
        private const val TAG = "DocumentNetwork"
        private const val CONFIG_PATH = "/api/document"
    }

    // ── createConfig ──────────────────────────────────────────────────────

    /**
     * Submit a document config. Maps to `POST {host}/api/document/config/create`.
     * Every call sends a freshly generated Idempotency-Key. Transport, HTTP and
     * decode failures are mapped into a failed [Result] carrying an [ApiError].
     */
    suspend fun createConfigAsync(request: CreateDocumentConfigRequest): Result<DocumentConfigResponse> {
        // Generated once per call, so separate calls with an identical request never share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "createConfig"
        val result: Result<DocumentConfigResponse> = try {
            val response: HttpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor(CONFIG_PATH, "/config/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, operation)
            // A failed body read is returned as-is, before the status is looked at, so an
            // unreadable error response does not become an HTTP error.
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // yields the HTTP-status error.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<DocumentConfigResponse>(body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // Every outcome passes through here, including a decoded 2xx, whose status and message
        // fields are handed to the envelope check.
        return failOnErrorEnvelope(result, TAG, "createConfig", { it.status }, { it.message })
    }
}
