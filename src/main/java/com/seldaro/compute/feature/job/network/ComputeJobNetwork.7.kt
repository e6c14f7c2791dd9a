package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        /**
         * This needs Koin to be started with ComputeJobNetwork registered.
         */
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get<ComputeJobNetwork>()
    }

    // Posts a retrieve-job request, then decodes the reply or maps the failure to an ApiError.
    override suspend fun retrieveJobAsync(
        request: RetrieveComputeJobRequest,
    ): Result<RetrieveComputeJobResponse> {
        // A new key is made on every call, so calling this again sends the request under a
        // different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeJobNetwork"
        val operation = "retrieveJob"
        val decoder: Json = getDecoder()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/jobs/retrieve",
            )
            val res: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = res.status.value
            // The body is read before the status check so that error bodies can feed
            // apiErrorForErrorBody. A failed read returns its own error as is.
            val body = readCappedResponseBody(res, tag, operation).getOrElse {
                return Result.failure(it)
            }
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body counts as a failure rather than a decode attempt.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = decoder.decodeFromString<RetrieveComputeJobResponse>(body)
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
        } catch (e: CancellationException) {
            // This must stay ahead of the catches below so a cancelled call is never turned into
            // an ApiError.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
