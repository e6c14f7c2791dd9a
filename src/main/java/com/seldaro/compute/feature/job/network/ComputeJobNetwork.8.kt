package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    override suspend fun cancelJobAsync(
        request: CancelComputeJobRequest,
    ): Result<SubmitComputeJobResponse> {
        // One key per call: the server can treat repeat deliveries of this request as a single
        // cancel, but calling this method again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "cancelJob"
        val json = decoder
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_SERVICE, JOBS_CANCEL)
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed read is returned unchanged.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with no body is reported as an empty response rather than as a decode
            // error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                val decoded = json.decodeFromString<SubmitComputeJobResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // The same rule applies here, because the catch of Exception below would otherwise
                // swallow cancellation.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader catches so that coroutine cancellation propagates
            // instead of becoming a failed Result.
            throw e
        } catch (e: ResponseException) {
            // Covers a client that throws on a non-2xx status instead of returning the response.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay ahead of the IOException branch. Ktor's timeout exception is an
            // IOException, so swapping them would report timeouts as network errors.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    companion object {
        private const val TAG = "ComputeJobNetwork"

        const val COMPUTE_SERVICE: String = "/api/compute"
        private const val JOBS_CANCEL: String = "/jobs/cancel"

        /**
         * This requires a ComputeJobNetwork registration in Koin.
         */
        fun shared(): ComputeJobNetwork =
            KoinPlatform.getKoin().get<ComputeJobNetwork>()
    }
}
