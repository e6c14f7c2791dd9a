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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

internal class BookingNetwork(private val client: HttpClient) : BaseNetwork(), IBookingNetwork {

    companion object {
        /**
         * Resolves from the global Koin container on every call, and throws if no BookingNetwork
         * is registered.
         */
        fun shared(): BookingNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun updateAsync(request: UpdateBookingRequest): Result<BookingResponse> {
        // A fresh idempotency key is sent with every call.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val tag = "update"
        val tlog = "BookingNetwork"

        // The block yields an inner Result so early exits can return a failure with
        // return@runCatching, while anything thrown falls through to getOrElse below and is mapped
        // there.
        return runCatching<Result<BookingResponse>> {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/booking", "/update")

                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val statusCode = response.status.value

                // The body is read before the status check so a non-2xx response can still build
                // its ApiError from the error body; a failed read is returned as is.
                val rawBody = response.readCappedResponseBody(tlog, tag)
                    .getOrElse { return@runCatching Result.failure(it) }

                // Non-2xx responses map to an ApiError built from the error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tlog, "$tag: HTTP error ($statusCode)")
                    return@runCatching Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }

                // Guard against blank/whitespace-only body.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tlog, "$tag: blank response body")
                    return@runCatching Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            userMessage = "Server returned empty response",
                            statusCode = statusCode,
                        )
                    )
                }

                try {
                    val result = decoder.decodeFromString(BookingResponse.serializer(), rawBody)
                    SeldaroLogger.d(tlog, "$tag: success")
                    Result.success(result)
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation is not reported as a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tlog, "$tag: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        code = "decode_error",
                        userMessage = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode,
                    ))
                }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> {
                    Result.failure(apiErrorForResponseException(throwable, tlog, tag))
                }
                is HttpRequestTimeoutException -> {
                    // This branch must stay ahead of the IOException branch, since Ktor's timeout
                    // exception is an IOException and would otherwise be reported as
                    // ApiError.Network.
                    SeldaroLogger.e(tlog, "$tag timed out: ${throwable.message}", throwable)
                    Result.failure(ApiError.Timeout(
                        message = throwable.message ?: "Request timed out",
                        cause = throwable
                    ))
                }
                is IOException -> {
                    SeldaroLogger.e(tlog, "$tag I/O error: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network(
                        code = "network_error",
                        message = throwable.message ?: "Network I/O error",
                        cause = throwable
                    ))
                }
                else -> {
                    // Any other throwable is also reported as a network_error.
                    SeldaroLogger.e(tlog, "$tag failed: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network(
                        code = "network_error",
                        message = throwable.message ?: "Network request failed",
                        cause = throwable
                    ))
                }
            }
        }.failOnErrorEnvelope("BookingNetwork", "update", { it.status }, { it.message })
    }
}
