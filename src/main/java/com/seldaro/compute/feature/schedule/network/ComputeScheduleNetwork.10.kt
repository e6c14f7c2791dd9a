package com.seldaro.compute.feature.schedule.network

import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import com.seldaro.core.constant.SeldaroConfig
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
import org.koin.mp.KoinPlatform

public class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    override suspend fun runNowAsync(request: ScheduleActionRequest): Result<RunNowResponse> {
        // A fresh idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val operation = "runNow"
        // Hoisted so the inner decode/catch can reach it.
        val json = decoder
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/run-now")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody<ScheduleActionRequest>(request)
            }
            val status = response.status.value
            val bodyResult = response.readCappedResponseBody(tag, operation)
            // A body read failure is returned as-is, even for error statuses, so it takes
            // precedence over HTTP error classification.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Parse the error envelope and classify from the HTTP status + server error code.
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // An empty 2xx body gets its own code rather than falling through to decode_error.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that fails to decode becomes a `Server` error with the stable
            // `decode_error` code rather than a raw error. Only the decode is caught
            // here; cancellation is rethrown so it is not misclassified as
            // `decode_error`. Success is logged AFTER the decode so a drifted 2xx
            // isn't also logged as "success".
            val decoded: RunNowResponse = try {
                json.decodeFromString<RunNowResponse>(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            return Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Covers non-2xx responses that the client raises as exceptions instead of returning.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // ========================================================================
    // shared entry point
    // ========================================================================

    public companion object {
        /**
         * Resolves from the Koin graph, so the class must be registered there before this is
         * called.
         */
        public fun shared(): ComputeScheduleNetwork =
            KoinPlatform.getKoin().get()
    }
}
