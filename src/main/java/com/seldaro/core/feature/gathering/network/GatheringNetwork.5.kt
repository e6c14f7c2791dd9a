package com.seldaro.core.feature.gathering.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class GatheringNetwork(
    // JSON codec used to parse the backend's gathering payloads.
    private val json: Json
) {
    companion object {
        fun shared(): GatheringNetwork = SeldaroKoin.get()
    }

    /**
     * Loads the gatherings the current user attends — `POST /my/attending`.
     *
     * @return `Result.success(GatheringListResponse)` on success, or
     *   `Result.failure(...)` on a transport or server error.
     */
    suspend fun myAttendingAsync(): Result<GatheringListResponse> {
        val result: Result<GatheringListResponse> = try {
            val response = getClient().post(route("/my/attending")) {
                contentType(ContentType.Application.Json)
            }
            val statusCode = response.status.value
            // Reads the body with a size cap; a failed read is returned unchanged.
            val bodyResult = response.readCappedResponseBody("GatheringNetwork", "myAttending")
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val bodyText = bodyResult.getOrThrow()
                // The body is read before the status check so a non-2xx error body can be turned
                // into an ApiError.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("GatheringNetwork", "myAttending: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, bodyText))
                } else if (bodyText.isBlank()) {
                    SeldaroLogger.e("GatheringNetwork", "myAttending: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<GatheringListResponse>(bodyText)
                        SeldaroLogger.d("GatheringNetwork", "myAttending: success")
                        Result.success(decoded)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        SeldaroLogger.e("GatheringNetwork", "myAttending: 2xx body failed to decode: ${cause.message}", cause)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${cause.message}",
                                statusCode
                            )
                        )
                    }
                }
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: ResponseException) {
            val translated = failure.apiErrorForResponseException("GatheringNetwork", "myAttending")
            Result.failure(translated)
        } catch (failure: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "myAttending timed out: ${failure.message}", failure)
            Result.failure(ApiError.Timeout(message = failure.message ?: "Request timed out", cause = failure))
        } catch (failure: IOException) {
            SeldaroLogger.e("GatheringNetwork", "myAttending I/O error: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network I/O error", failure))
        } catch (failure: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "myAttending failed: ${failure.message}", failure)
            Result.failure(ApiError.Network("network_error", failure.message ?: "Network request failed", failure))
        }
        // Applied to every result, successful ones included, so a decoded 2xx body is also checked
        // using its status and message fields.
        return result.failOnErrorEnvelope(
            "GatheringNetwork",
            "myAttending",
            { it.status },
            { it.message }
        )
    }
}
