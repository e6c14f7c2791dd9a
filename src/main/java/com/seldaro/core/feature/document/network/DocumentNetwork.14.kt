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
import kotlinx.serialization.decodeFromString
import java.io.IOException
import java.util.concurrent.CancellationException

class DocumentNetwork(
    private val client: HttpClient = HttpClient(),
) : BaseNetwork() {
    companion object

    // GENERATED DOCUMENT
    suspend fun retrieveAllGeneratedAsync(request: RetrieveAllGeneratedDocumentsRequest): Result<GeneratedDocumentListResponse> {
        // One key is made per call and reused for this request, so repeats of the same request
        // carry the same Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<GeneratedDocumentListResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/generated/retrieve_all")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, "DocumentNetwork", "retrieveAllGenerated")
            val bodyFailure = bodyResult.exceptionOrNull()
            // A failed or over-limit body read is returned as is, before the status is checked.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val responseString: String = bodyResult.getOrThrow()

                // The status is checked before blankness, so an error response with an empty body
                // still maps through apiErrorForErrorBody rather than "empty_response".
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, responseString))
                } else if (responseString.isBlank()) {
                    SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                } else {
                    try {
                        val jsonResponseObject = json.decodeFromString<GeneratedDocumentListResponse>(
                            responseString
                        )
                        SeldaroLogger.d("DocumentNetwork", "retrieveAllGenerated: success")
                        Result.success(jsonResponseObject)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that fails to decode is reported as a Server error carrying
                        // the original status.
                        SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: 2xx body failed to decode: ${e.message}", e)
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
            // Same rule as the inner rethrow: cancellation must never become a Result.failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "DocumentNetwork", "retrieveAllGenerated"))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The decoded response's status and message fields are handed to failOnErrorEnvelope, so a
        // 2xx body can still end as a failure.
        return result.failOnErrorEnvelope(
            "DocumentNetwork",
            "retrieveAllGenerated",
            { it.status },
            { it.message },
        )
    }

}
