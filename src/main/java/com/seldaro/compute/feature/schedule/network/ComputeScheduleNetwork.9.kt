package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString

class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    companion object {
        /**
         * Shared instance resolved from Koin.
         */
        fun shared(): ComputeScheduleNetwork = SeldaroKoin.get()
    }

    override suspend fun deleteScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // A new key is made for each call, so two separate delete calls never share one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        try {
            val client = seldaroClient
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")

            val httpResponse = client.preparePost {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()

            val status = httpResponse.status.value
            // The body is read before the status check so that error responses can also be turned
            // into an ApiError; a failed read returns its own failure at once.
            val responseBody = readCappedResponseBody(httpResponse, "ComputeScheduleNetwork", "deleteSchedule")
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, responseBody),
                )
            }

            // A blank 2xx body is reported as "empty_response" rather than being passed to the
            // decoder.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    ),
                )
            }

            // The inner try keeps decode failures, which carry the HTTP status, apart from
            // transport failures caught by the outer handler.
            return try {
                val parsed = json.decodeFromString<ScheduleResponse>(responseBody)
                SeldaroLogger.d("ComputeScheduleNetwork", "deleteSchedule: success")
                Result.success(parsed)
            } catch (error: Exception) {
                // Cancellation is rethrown so coroutine cancellation is never turned into a failed
                // Result.
                if (error is CancellationException) throw error
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${error.message}",
                        status = status,
                    ),
                )
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // HttpRequestTimeoutException must stay ahead of IOException, which it extends in
            // Ktor, or timeouts would be reported as network errors.
            return when (error) {
                is ResponseException -> Result.failure(
                    apiErrorForResponseException(error, "ComputeScheduleNetwork", "deleteSchedule"),
                )

                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule timed out: ${error.message}", error)
                    Result.failure(
                        ApiError.Timeout(
                            message = error.message ?: "Request timed out",
                            cause = error,
                        ),
                    )
                }

                is IOException -> {
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule I/O error: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network I/O error",
                            cause = error,
                        ),
                    )
                }

                else -> {
                    // Any other throwable is reported with the same "network_error" code as I/O
                    // failures.
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule failed: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network request failed",
                            cause = error,
                        ),
                    )
                }
            }
        }
    }
}
