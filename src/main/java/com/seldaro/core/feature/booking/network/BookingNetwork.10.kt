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

class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {
    companion object {
        fun shared(): BookingNetwork =
            KoinPlatform.getKoin().get<BookingNetwork>()
    }

    override suspend fun getAvailableSlotsAsync(request: AvailableSlotsRequest): Result<TimeSlotListResponse> {
        val tag = "BookingNetwork"
        val operation = "getAvailableSlots"
        // One key per call, created before the request, so both the header and any replay of this
        // call share it.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val result: Result<TimeSlotListResponse> = try {
            // run lets each early exit return@run a failure while thrown exceptions still reach
            // the outer catch branches.
            run {
                val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/available_slots")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // The body is read before the status check so error responses can be mapped from
                // their content.
                val body = response.readCappedResponseBody(tag, operation).getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(
                        apiErrorForErrorBody(status, body)
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val decoded = decoder.decodeFromString(
                        TimeSlotListResponse.serializer(),
                        body,
                    )
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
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
        // A decoded 2xx still goes through failOnErrorEnvelope with its status and error fields,
        // so success here can become a failure.
        return failOnErrorEnvelope(
            result,
            "BookingNetwork",
            "getAvailableSlots",
            { it.status },
            { it.error }
        )
    }
}
