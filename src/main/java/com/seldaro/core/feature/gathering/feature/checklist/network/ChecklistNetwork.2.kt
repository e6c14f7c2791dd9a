package com.seldaro.core.feature.gathering.feature.checklist.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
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
import kotlinx.serialization.json.Json

/**
 * Checklist REST client. Failures are returned as `Err(ApiError)`.
 */
class ChecklistNetwork internal constructor(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        private const val TAG = "ChecklistNetwork"

        fun shared(): ChecklistNetwork = SeldaroKoin.get()
    }

    /**
     * A gathering's checklist (`POST … /list`). 2xx with a decodable body
     * → `Ok`; blank body, decode failure, non-2xx, network/HTTP failures
     * and error envelopes → `Err(ApiError)`.
     */
    suspend fun listAsync(gatheringId: String): Result<ChecklistListResponse> {
        val request = ChecklistListRequest(gatheringId = gatheringId)
        // Fresh idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<ChecklistListResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/checklist", "/list"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so non-2xx error bodies can be
            // mapped. A failed read wins over any status and is passed on unchanged.
            val bodyResult = readCappedResponseBody(response, TAG, "list")
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "list: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "list: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = status,
                        ),
                    )
                } else {
                    try {
                        val list = json.decodeFromString<ChecklistListResponse>(body)
                        SeldaroLogger.d(TAG, "list: success")
                        Result.success(list)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "list: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                statusCode = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "list"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "list timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "list I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "list failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // This also runs on Ok results, so a successful decode carrying an error envelope becomes
        // Err. A blank message is passed as null.
        return result.failOnErrorEnvelope(
            TAG,
            "list",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }

}
