package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Client for the data-deletion retrieval endpoint. Every failure comes back as a Result.failure
 * carrying an ApiError; only coroutine cancellation is thrown.
 */
class ComplianceNetwork internal constructor() : IComplianceNetwork {

    companion object {
        fun shared(): ComplianceNetwork = SeldaroKoin.get()
    }

    val json: Json = AppJson.json

    override suspend fun retrieveDeletionsAsync(request: RetrieveDataDeletionRequest): Result<RetrieveDataDeletionResponse> {
        // Made before the try, once per call, so each invocation sends its own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "ComplianceNetwork"
        val operation = "retrieveDeletions"
        return try {
            val client = getSeldaroClient()
            val path = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_DELETION")

            val httpResponse = client.post {
                method = HttpMethod.Post
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // A failure while reading the body is handed back unchanged
            val bodyResult = httpResponse.readCappedResponseBody(logTag, operation)
            // The body is read before the status check so that error responses can be mapped from
            // their body too.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val responseText = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(
                    logTag,
                    "$operation: HTTP error (${httpResponse.status.value})"
                )
                return Result.failure(
                    apiErrorForErrorBody(
                        statusCode = httpResponse.status.value,
                        rawBody = responseText
                    )
                )
            }

            // A blank 2xx body becomes empty_response and is never passed to the decoder.
            if (responseText.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        statusCode = status,
                        code = "empty_response",
                        message = "Server returned empty response"
                    )
                )
            }

            // Decoding has its own try so a malformed 2xx body is reported as decode_error with
            // the real status, not as a network error from the outer catch-all.
            val decoded = try {
                json.decodeFromString<RetrieveDataDeletionResponse>(responseText)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        statusCode = status,
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}"
                    )
                )
            }

            SeldaroLogger.d(logTag, "$operation: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }
}
