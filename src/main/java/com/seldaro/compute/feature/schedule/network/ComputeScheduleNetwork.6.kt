package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Network access for compute schedules.
 */
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    // region Singleton

    companion object {
        /**
         * The shared singleton instance.
         *
         * Resolved from the Koin root scope.
         */
        fun shared(): ComputeScheduleNetwork = SeldaroKoin.get<ComputeScheduleNetwork>()
    }

    // endregion

    // MARK: - Schedule Operations

    /**
     * This function creates a new compute schedule and returns the server-created object.
     * Each call is sent with a fresh idempotency key.
     */
    override suspend fun createScheduleAsync(request: CreateComputeScheduleRequest): Result<ScheduleResponse> {
        // A new key is made on every call, so calling this again after a failure sends a different
        // key rather than repeating the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val method = "createSchedule"
        // Reads the decoder once so the whole call decodes with the same instance.
        val decoder = decoder

        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")

            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Stream body with cap.
            val statusCode = response.status.value
            // The body is read before the status check so error responses can be turned into an
            // ApiError from their text. A failed read is returned as it is.
            val text = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            // A 2xx with no body is reported as empty_response rather than being passed on to fail
            // as a decode_error.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            }
            val decoded = try {
                decoder.decodeFromString(ScheduleResponse.serializer(), text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode,
                    )
                )
            }

            SeldaroLogger.d(tag, "$method: success")
            return Result.success(decoded)
        } catch (e: CancellationException) {
            // Rethrown for the same reason, ahead of the Throwable catch-all.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor fired the per-call deadline.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    underlying = e,
                )
            )
        } catch (e: IOException) {
            // Only non-timeout I/O failures reach here, because HttpRequestTimeoutException is an
            // IOException and is caught first.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    underlying = e,
                )
            )
        } catch (e: Throwable) {
            // The catch-all means only cancellation escapes this function. Anything else becomes a
            // network_error result.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    underlying = e,
                )
            )
        }
    }

}
