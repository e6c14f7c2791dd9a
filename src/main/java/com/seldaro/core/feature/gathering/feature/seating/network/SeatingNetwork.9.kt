package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class SeatingNetwork internal constructor(
    private val client: HttpClient,
) {

    /**
     * Unknown response fields are ignored, so the server can add fields; encodeDefaults sends
     * request defaults explicitly; explicitNulls=false lets absent nullable fields decode as null.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = false
        explicitNulls = false
        encodeDefaults = true
    }

    // -----------------------------------------------------------------
    // Registry
    // -----------------------------------------------------------------

    companion object {
        private const val TAG: String = "SeatingNetwork"

        /** Module-shared instance, resolved from the Koin root scope. */
        fun shared(): SeatingNetwork = KoinPlatform.getKoin().get()

        private const val REST_BASE_PATH: String = "/api/gathering/seating"
        private const val PATH_UNASSIGN: String = "/unassign"
    }

    // -----------------------------------------------------------------
    // Assignment
    // -----------------------------------------------------------------

    /** `POST /api/gathering/seating/unassign` — removes an attendee's seat assignment. */
    suspend fun unassignAttendeeAsync(request: UnassignAttendeeRequest): Result<SeatingResponse> {
        val operation = "unassignAttendee"
        // One key is created per call and sent on this request only, so each call is a new
        // operation for the server and a replay of this exact request can be recognised.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<SeatingResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(REST_BASE_PATH, PATH_UNASSIGN)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked so error responses can be mapped from
            // their body; a failed read ends the call with that failure.
            readCappedResponseBody(response, TAG, operation).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<SeatingResponse>(body)
                            SeldaroLogger.d(TAG, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: " + e.message,
                                    status,
                                ),
                            )
                        }
                    }
                },
            )
        } catch (e: CancellationException) {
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
        // Every outcome goes through the envelope check, including a successful decode.
        return failOnErrorEnvelope(result, TAG, operation, { it.error }, { it.message })
    }

}
