package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class GatheringNetwork(
    private val json: Json
) {

    companion object {
        private const val TAG = "GatheringNetwork"

        /**
         * Resolved from Koin on every call, so a GatheringNetwork must already be registered.
         */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get<GatheringNetwork>()
    }

    // Posts the request and maps every outcome (HTTP error, blank or undecodable body,
    // timeout, I/O or other failure) to a Result carrying an ApiError.
    suspend fun removeCoOrganizerAsync(request: RemoveCoOrganizerRequest): Result<GatheringResponse> {
        // One key per call. When it is null the Idempotency-Key header is left off.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "removeCoOrganizer"
        val result: Result<GatheringResponse> = try {
            val response = getClient().post(route("/coorganizers/remove")) {
                contentType(ContentType.Application.Json)
                if (idempotencyKey != null) {
                    header("Idempotency-Key", idempotencyKey)
                }
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so error responses still pass their
            // text to apiErrorForErrorBody. A failed read is passed through unchanged.
            response.readCappedResponseBody(TAG, operation).fold(
                onSuccess = { text ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, text))
                        }
                        // A blank 2xx body is reported as a server error carrying the status,
                        // never decoded.
                        text.isBlank() -> {
                            SeldaroLogger.e(TAG, "$operation: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        }
                        else -> try {
                            val decoded = json.decodeFromString<GatheringResponse>(text)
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
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation is never turned into a failed Result by the catch-all
            // below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Applied to every outcome, so even a decoded 2xx response becomes a failure when its
        // status and message fields signal an error envelope.
        return result.failOnErrorEnvelope(TAG, operation, { it.status }, { it.message })
    }
}
