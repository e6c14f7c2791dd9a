package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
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

public class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    public companion object {
        private const val TAG = "ComputeJobNetwork"

        public fun shared(): ComputeJobNetwork = SeldaroKoin.koin.get()
    }

    /**
     * Only cancellation is thrown out of here; every other failure comes back as Result.failure,
     * so callers check the Result rather than catching.
     */
    override suspend fun bulkSubmitJobAsync(request: BulkSubmitComputeJobRequest): Result<BulkSubmitComputeJobResponse> {
        // Fresh key generated once before the request is built
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/bulk")

            val response = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // A failed body read is returned as is, without the error mapping below
            val rawBody = response.readCappedResponseBody(TAG, "bulkSubmitJob")
                .getOrElse { return Result.failure(it) }

            // The body is read before the status check so a non-2xx error body can be mapped into
            // a specific ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status = status, rawBody = rawBody))
            }

            // A 2xx with a blank body, such as a 204, becomes an "empty_response" server error
            // instead of a decode failure.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status)
                )
            }
            // This inner try keeps decode failures as "decode_error" server errors carrying the
            // status, rather than letting the outer catches report them as network errors.
            try {
                val decoded = decoder.decodeFromString<BulkSubmitComputeJobResponse>(rawBody)
                SeldaroLogger.d(TAG, "bulkSubmitJob: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "bulkSubmitJob"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "bulkSubmitJob timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "bulkSubmitJob I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "bulkSubmitJob failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
