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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

/**
 * Posts booking changes and maps every outcome to a Result, so callers never see an exception
 * except cancellation.
 */
class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {

    companion object {
        fun shared(): BookingNetwork = SeldaroKoin.get<BookingNetwork>()
    }

    override suspend fun rescheduleAsync(request: RescheduleBookingRequest): Result<BookingResponse> {
        // A reschedule changes the booking, so each call carries its own fresh
        // `Idempotency-Key`.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<BookingResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/reschedule")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured up front so each error branch can report the HTTP status.
            val status = response.status.value
            readCappedResponseBody(response, "BookingNetwork", "reschedule").fold(
                onSuccess = { body ->
                    when {
                        // Checked before the blank-body case, so a non-2xx reply with an empty
                        // body counts as an HTTP error, not "empty_response".
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e("BookingNetwork", "reschedule: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e("BookingNetwork", "reschedule: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d("BookingNetwork", "reschedule: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e("BookingNetwork", "reschedule: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException("BookingNetwork", "reschedule"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("BookingNetwork", "reschedule timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("BookingNetwork", "reschedule I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("BookingNetwork", "reschedule failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // A decoded 2xx can still become a failure here if its status or message fields describe
        // an error.
        return result.failOnErrorEnvelope("BookingNetwork", "reschedule", { it.status }, { it.message })
    }

}
