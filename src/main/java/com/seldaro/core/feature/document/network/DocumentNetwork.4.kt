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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class DocumentNetwork : BaseNetwork() {

    companion object {
        private const val TAG = "DocumentNetwork"
    }

    private val client: HttpClient = createHttpClient()

    // Posts the config update with a fresh idempotency key and maps every failure to an ApiError.
    suspend fun updateConfigAsync(request: UpdateDocumentConfigRequest): Result<DocumentConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val label = "updateConfig"
        val result: Result<DocumentConfigResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/update")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, label)
            val bodyError = bodyResult.exceptionOrNull()
            // A body-read failure wins over the status, so an error response with an unreadable
            // body yields the read error, not apiErrorForErrorBody.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    // Status is checked before blankness, so a blank error body still goes through
                    // apiErrorForErrorBody.
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(TAG, "$label: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    // Only a 2xx with a blank body lands here, and it keeps the HTTP status.
                    body.isBlank() -> {
                        SeldaroLogger.e(TAG, "$label: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        val decoded = decoder.decodeFromString<DocumentConfigResponse>(body)
                        SeldaroLogger.d(TAG, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, label))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$label timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$label I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Decoded 2xx results still pass through the envelope check using the response's own
        // status and message fields.
        return result
            .failOnErrorEnvelope(TAG, "updateConfig", { it.status }, { it.message })
    }
}
