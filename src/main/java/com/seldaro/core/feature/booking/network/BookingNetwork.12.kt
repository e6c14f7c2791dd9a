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

// MARK: - BookingNetwork

/**
 * Booking REST client built on the [BaseNetwork] helpers.
 *
 * Minimal flow (Booking feature):
 * - confirmAsync() ~ POST to the `/api/booking` `/confirm` endpoint with JSON body and Idempotency-Key
 */
class BookingNetwork private constructor(
    private val client: HttpClient
) : IBookingNetwork, BaseNetwork() {

    companion object {
        /** Shared instance ~ resolve from the global Koin container. */
        fun shared(): BookingNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<BookingNetwork>()
    }

    // MARK: - Confirm (async)

    override suspend fun confirmAsync(request: ConfirmBookingRequest?): Result<BookingResponse> {
        val endpoint = "confirm"
        val op = "BookingNetwork"

        // A new key is made on every call and sent as the Idempotency-Key header, so repeated
        // calls to confirmAsync each carry a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        // Stays 0 when the request throws before a response arrives.
        var statusCode = 0
        val value: Result<BookingResponse> = try {
            val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/confirm")
            val resp = client.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            statusCode = resp.status.value
            val bodyResult = resp.readCappedResponseBody(op, endpoint)
            // A non-2xx status is checked first, so its body is mapped as an error body even when
            // blank; only 2xx bodies can become empty_response or decode_error.
            bodyResult.fold(
                onSuccess = { txt ->
                    if (!resp.status.isSuccess()) {
                        val code = statusCode
                        val msg = "$endpoint: HTTP error ($code)"
                        SeldaroLogger.e(op, msg)
                        Result.failure(apiErrorForErrorBody(code, txt))
                    } else if (txt.isBlank()) {
                        SeldaroLogger.e(op, "$endpoint: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingResponse>(txt)
                            SeldaroLogger.d(op, "$endpoint: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            // Rethrown for the same reason as the outer cancellation catch, so
                            // cancellation during decoding is not reported as decode_error.
                            throw ce
                        } catch (e: Exception) {
                            SeldaroLogger.e(op, "$endpoint: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                        }
                    }
                },
                onFailure = { error -> Result.failure(error) }
            )
        } catch (ce: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a failed Result.
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, op, endpoint))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(op, "$endpoint timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(underlying = te, message = te.message ?: "Request timed out"))
        } catch (io: IOException) {
            SeldaroLogger.e(op, "$endpoint I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (other: Throwable) {
            SeldaroLogger.e(op, "$endpoint failed: ${other.message}", other)
            Result.failure(ApiError.Network("network_error", other.message ?: "Network request failed", other))
        }

        // A successful response whose envelope reports an error still becomes a failure.
        return value.failOnErrorEnvelope(
            op,
            endpoint,
            { it.status },
            { it.message }
        )
    }

}
