package com.seldaro.core.feature.booking.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {

    companion object {
        /** The shared instance, resolved from the Koin root scope via [SeldaroKoin]. */
        fun shared(): BookingNetwork = SeldaroKoin.get()
    }

    override suspend fun getProviderSlotsAsync(
        request: ProviderSlotsRequest?,
    ): Result<TimeSlotListResponse> {
        // One key per call, made outside the try, so a failure here is thrown rather than returned
        // as a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "BookingNetwork"
        val name = "getProviderSlots"
        val result: Result<TimeSlotListResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/provider_slots")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, name)
            // A failure while reading the body is passed through unchanged.
            val bodyError = bodyResult.exceptionOrNull()
            // Checked before the status, so an unreadable error body reports the read failure, not
            // the HTTP status.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$name: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$name: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<TimeSlotListResponse>(body)
                        SeldaroLogger.d(tag, "$name: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$name: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, or cancellation would become a
            // network_error.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Runs on every result, including a decoded success, with the response's title and message
        // as error text.
        return failOnErrorEnvelope(
            result,
            "BookingNetwork",
            "getProviderSlots",
            { it.title },
            { it.message },
        )
    }

}
