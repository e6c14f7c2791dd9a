package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.IdempotencyKey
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

import kotlin.Result

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class SeatingNetwork(
    private val client: HttpClient,
    private val json: Json,
) {

    /**
     * Posts the seating update and returns the decoded response, or an ApiError describing why it
     * failed.
     */
    suspend fun updateAsync(request: UpdateSeatingRequest): Result<SeatingResponse> {
        val TAG = "SeatingNetwork"
        val path = "/update"
        val operation = "update"
        // A new idempotency key for every call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()

        // Every outcome below is passed through failOnErrorEnvelope.
        val result: Result<SeatingResponse> = run attempt@{
            try {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/gathering/seating", path)
                val httpResponse: HttpResponse = client.post(urlString = endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body = request)
                }

                val rawCode = httpResponse.status.value

                // The body is read before the status check so a non-2xx error body can be passed
                // to apiErrorForErrorBody; a read failure is returned as is.
                val body = httpResponse.readCappedResponseBody(TAG, "update").getOrElse {
                    return@attempt Result.failure(exception = it)
                }

                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($rawCode)")
                    return@attempt Result.failure(exception = apiErrorForErrorBody(httpStatus = rawCode, body = body))
                }

                // An empty 2xx body is reported as "empty_response" rather than left to fail in
                // decoding.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    return@attempt Result.failure(exception = ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = rawCode))
                }

                try {
                    val seatingResponse = json.decodeFromString<SeatingResponse>(body)

                    SeldaroLogger.d(TAG, "$operation: success")
                    Result.success(seatingResponse)
                } catch (cancel: kotlinx.coroutines.CancellationException) {
                    throw cancel
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", throwable = e)
                    Result.failure(exception = ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = rawCode))
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown before the Throwable catch so coroutine cancellation is never wrapped
                // as a network failure.
                throw e
            } catch (e: ResponseException) {
                Result.failure(exception = apiErrorForResponseException(e = e, TAG = TAG, path = operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Timeout(message = e.message ?: "Request timed out", throwable = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", throwable = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "$operation failed: ${e.message}", throwable = e)
                Result.failure(exception = ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", throwable = e))
            }
        }

        // A blank envelope message becomes null, so only a non-blank message reaches
        // failOnErrorEnvelope.
        return result.failOnErrorEnvelope(TAG, operation, { it.status }, { it.message.ifBlank { null } })
    }

    companion object {
        /**
         * Resolves from the global Koin container, so SeatingNetwork must be registered before
         * this is called.
         */
        fun shared(): SeatingNetwork = KoinPlatform.getKoin().get<SeatingNetwork>()
    }
}
