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
 * Wire calls for the booking feature.
 *
 * An `Idempotency-Key`, fresh per call, is attached to `delete`.
 */
class BookingNetwork : BaseNetwork(), IBookingNetwork {

    companion object {
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get()
    }

    private val client: HttpClient = configured()

    override suspend fun deleteAsync(request: DeleteBookingRequest?): Result<BookingOperationResponse> {
        // One key per call, made before the request. Calling deleteAsync again sends a different
        // key, so the server cannot treat that call as a repeat of this one.
        val key = IdempotencyKey.fresh()
        val json = decoder
        val tag = "BookingNetwork"
        val op = "delete"
        val result: Result<BookingOperationResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/delete")
            // Sent as POST with a JSON body.
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            readCappedResponseBody(response, tag, op).fold(
                onSuccess = { raw ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, raw))
                    } else if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingOperationResponse>(raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx can still fail here, based on its status and message fields.
        return result.failOnErrorEnvelope("BookingNetwork", "delete", { it.status }, { it.message })
    }
}
