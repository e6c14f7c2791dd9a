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

class DocumentNetwork(
    private val client: HttpClient = RestClient.getOrCreateHttpClient("DocumentNetwork"),
) : BaseNetwork() {

    companion object {
        private const val TAG = "DocumentNetwork"
        private const val BASE_CONTEXT = "/api/document"
        private val HTTP_API_ERROR_MAPPER: suspend (ApiErrorBodyDto) -> String = { it.status }
        private val HTTP_MESSAGE_MAPPER: suspend (ApiErrorBodyDto) -> String = { it.message ?: "HTTP error" }
    }

    /**
     * Sends the generate-document request and maps every outcome (HTTP error, blank or
     * undecodable body, timeout, I/O or other failure) to a [Result] that is then checked
     * against the error envelope.
     */
    suspend fun generateAsync(request: GenerateDocumentRequest): Result<GeneratedDocumentResponse> {
        // A new key is made on every call, so two calls to this method never send the same
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val op = "generate"

        // runCatching also catches coroutine cancellation, so the handler below rethrows it before
        // mapping anything else. The timeout branch must stay above the IOException branch, since
        // Ktor's timeout exception is an IOException subtype and would otherwise be reported as a
        // network error.
        val result = runCatching {
            val httpResponse = client.post(SeldaroConfig.shared().getRestApiEndPointFor(BASE_CONTEXT, "/generate")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value

            // The body is read before the status is checked, so a failed read is returned even
            // when the status is an HTTP error.
            val bodyResult = httpResponse.readCappedResponseBody(tag = TAG, operation = op)
            if (bodyResult.isFailure) return@runCatching Result.failure(bodyResult.exceptionOrNull()!!)
            val responseBody = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                // The error body may be blank here; it is passed with the status code to
                // apiErrorForErrorBody as is.
                return@runCatching Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            } else {
                // A 2xx with a blank body is reported as empty_response and never reaches the
                // decoder.
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return@runCatching Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode),
                    )
                }
                // Cancellation is rethrown first; otherwise the Exception catch would turn it into
                // a decode_error.
                try {
                    val response = decoder.decodeFromString<GeneratedDocumentResponse>(responseBody)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(response)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode,
                        ),
                    )
                }
            }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> Result.failure(apiErrorForResponseException(throwable, TAG, op))
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(TAG, "$op timed out: ${throwable.message}", throwable)
                    Result.failure(ApiError.Timeout(httpMessage = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "$op I/O error: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    SeldaroLogger.e(TAG, "$op failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            "network_error",
                            throwable.message ?: "Network request failed",
                            throwable,
                        ),
                    )
                }
            }
        }
        // A decoded 2xx result is still checked by failOnErrorEnvelope, using the response's
        // status and message fields.
        return result.failOnErrorEnvelope(
            tag = TAG,
            operation = op,
            statusSelector = { it.status },
            messageSelector = { it.message },
        )
    }
}
