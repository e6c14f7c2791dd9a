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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Posts booking cancellations and turns every outcome into a Result; transport and decode errors
 * never escape as exceptions, only coroutine cancellation does.
 */
class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {
    companion object {
        fun shared(): BookingNetwork {
            // Resolved from the Koin root scope.
            return KoinPlatform.getKoin().get<BookingNetwork>()
        }
    }

    override suspend fun cancelAsync(request: CancelBookingRequest): Result<BookingResponse> {
        // Made once per call, so every send of this request carries the same key, and a separate
        // cancelAsync call gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "BookingNetwork"
        val logTagger = "cancel"
        val result: Result<BookingResponse> = try {
            val httpClient = client
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/cancel")
            val response = httpClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure to read the body passes through as is, before any status check.
            response.readCappedResponseBody(logTag, logTagger).fold(
                onSuccess = { raw ->
                    if (response.status.isSuccess()) {
                        // A 2xx with a blank body counts as a failure rather than being decoded.
                        if (raw.isBlank()) {
                            SeldaroLogger.e(logTag, "$logTagger: blank response body")
                            Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                        } else {
                            try {
                                val parsed = json.decodeFromString<BookingResponse>(raw)
                                SeldaroLogger.d(logTag, "$logTagger: success")
                                Result.success(parsed)
                            } catch (e: CancellationException) {
                                // Rethrown so cancelling the coroutine is not reported as a decode
                                // error.
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(logTag, "$logTagger: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e(logTag, "$logTagger: HTTP error (${status})")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the caller instead of becoming a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, logTagger))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$logTagger timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$logTagger I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$logTagger failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Applied to both successful and failed results from the try.
        return result.failOnErrorEnvelope(logTag, logTagger, { it.status }, { it.message })
    }

}
