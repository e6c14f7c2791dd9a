package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network layer implementation using Ktor.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        fun shared(): ComputeJobNetwork = SeldaroKoin.get()
    }

    override suspend fun submitJobAsync(request: SubmitComputeJobRequest): Result<SubmitComputeJobResponse> {
        val tag = "ComputeJobNetwork"
        val operation = "submitJob"
        // One key per submit call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val client = seldaroClient

            val finalUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")

            val response = client.post(finalUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read ends the call with that failure.
            val bodyString = response.readCappedResponseBody(tag, operation) .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, bodyString)
                )
            }

            // A 2xx response with a blank body becomes an empty_response error instead of a decode
            // exception.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // Decoding has its own try so a bad 2xx body maps to decode_error with the real status
            // code, rather than falling through to the generic network_error branch.
            return try {
                val decoded = json.decodeFromString(SubmitComputeJobResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(e, tag, operation)
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out",cause =  e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed",cause =  e))
        }
    }
}
