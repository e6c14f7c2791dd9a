package com.seldaro.core.feature.booking.network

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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class BookingNetwork internal constructor(
    private val client: HttpClient,
) : BaseNetwork(), IBookingNetwork {

    companion object {
        private const val LOG_TAG: String = "BookingNetwork"
        private const val PATH_BOOKING: String = "/api/booking"
        private const val HEADER_IDEMPOTENCY_KEY: String = "Idempotency-Key"
        private const val SUFFIX_COMPLETE: String = "/complete"

        /**
         * Resolves the instance registered in the global Koin container.
         */
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Completes a booking asynchronously.
     *
     * A fresh idempotency key is attached to each call.
     *
     * @param request booking payload to send to the completion endpoint
     * @return on success, [Result.success] with the decoded [BookingResponse];
     *         otherwise [Result.failure], usually with an [ApiError]. A response
     *         carrying an inline error envelope also fails
     */
    override suspend fun completeAsync(request: CompleteBookingRequest): Result<BookingResponse> {
        // One key per call, so separate completions are not treated by the server as repeats of
        // one another.
        val idempotencyKey = IdempotencyKey.fresh()
        val json: Json = decoder
        val tag = LOG_TAG
        val operation = "complete"
        val outcome: Result<BookingResponse> = try {
            val response = client.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor(PATH_BOOKING, SUFFIX_COMPLETE))
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY_KEY, idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an error status with an empty
                        // body reports the HTTP error, not empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        // A blank 2xx body gets its own empty_response error instead of a decode
                        // error.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrow so coroutine cancellation propagates instead of being
                            // reported as a decode failure by the catch below.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Rethrow before the Throwable catch so a cancelled caller is not handed a Network
            // failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx response can still fail here when its body carries an error envelope;
        // status and message are read from the envelope fields.
        return outcome.failOnErrorEnvelope(LOG_TAG, "complete", { it.status }, { it.message })
    }
}
