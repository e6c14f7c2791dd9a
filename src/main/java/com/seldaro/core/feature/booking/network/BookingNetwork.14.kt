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

import org.koin.mp.KoinPlatform

/**
 * Network layer for the Booking feature.
 *
 * Uses Ktor + kotlinx.serialization for HTTP, driven by
 * [SeldaroConfig] for endpoint resolution. Methods are `suspend` (structured
 * concurrency); call them from a coroutine.
 *
 * **Contract.** Every method returns `Result<T>` and does not throw except on
 * cancellation. Failures (HTTP errors, empty/undecodable bodies,
 * timeouts, I/O errors) are mapped to a typed [ApiError] into a
 * `Result.failure`. Cancellation ([CancellationException]) is re-thrown so
 * coroutine structured concurrency is preserved.
 */
class BookingNetwork(
    private val client: HttpClient = KoinPlatform.getKoin().get(),
) : BaseNetwork(), IBookingNetwork {

    override suspend fun startServiceAsync(request: StartServiceRequest): Result<BookingResponse> {
        // A new key is made on every call, so calling this method again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = this.decoder
        val tag = "BookingNetwork"
        val operation = "startService"
        val raw: Result<BookingResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/booking",
                "/start_service",
            )

            val response = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can feed their body
            // into apiErrorForErrorBody; a failed read is passed through unchanged.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Rethrown here so the generic Exception branch below never turns a
                            // cancellation into a decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Caught first; the Throwable branch below would otherwise swallow cancellation and
            // break structured concurrency.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Matched ahead of the IOException branch, because Ktor's timeout exception is an
            // IOException; otherwise timeouts would map to Network instead of Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check reads status and message from the decoded BookingResponse, so it runs
        // last, after every transport and decode failure has already been mapped.
        return raw.failOnErrorEnvelope("BookingNetwork", "startService", { it.status }, { it.message })
    }

    companion object {
        /** Resolves the shared instance from the Koin root scope. */
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get<BookingNetwork>()
    }
}
