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

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {

    companion object {
        // Resolves the instance bound in the Koin root scope.
        fun shared(): BookingNetwork =
            KoinPlatform.getKoin().get<BookingNetwork>()
    }

    override suspend fun createAsync(request: CreateBookingRequest): Result<BookingResponse> {
        // One key per call, sent as the Idempotency-Key header.
        val idemKey = IdempotencyKey.fresh()
        val json = getDecoder()
        val tag = "BookingNetwork"
        val op = "create"
        val result: Result<BookingResponse> = try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/create")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so an error response's body can feed
            // apiErrorForErrorBody.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult.fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            val decoded = json.decodeFromString<BookingResponse>(body)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // Coroutine cancellation is rethrown rather than reported as a decode
                            // failure, because the generic Exception catch below would otherwise
                            // swallow it.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            // This must stay the first catch. Otherwise the Throwable catch would turn
            // cancellation into an ApiError.Network result and the coroutine would keep running.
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
        // Success results also pass through failOnErrorEnvelope, which reads status and message
        // from the decoded BookingResponse.
        return result
            .failOnErrorEnvelope("BookingNetwork", "create", { it.status }, { it.message })
    }
}
